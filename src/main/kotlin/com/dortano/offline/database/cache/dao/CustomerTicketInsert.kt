/*
 * Executes sql once on a caller-supplied connection. It binds a nullable customer id, an instant
 * and a ticket id as text from the DAO's converters at positions 1, 2 and 3. The placeholders in
 * sql must expect the values in that order.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.CustomerId
import com.dortano.core.model.TicketId

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Binds the customer id, date and ticket id to [sql] and executes it once. */
@Suppress("ktlint", "detekt", "ConstPropertyName")
internal class CustomerTicketInsert(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val customerId: Uuid?,
    private val date: Instant,
    private val ticketId: Uuid,
) {
  suspend operator fun invoke(connection: SQLiteConnection) {
    val statement = connection.prepare(sql)
    try {
      val _tmpCustomerId: String? =
          with(dao.converters) {
            // A null customerId is never wrapped, so null reaches the converter. Any null string
            // that comes back binds SQL NULL at position 1.
            customerId
                ?.let { it ->
                  CustomerId(
                      it,
                  )
                }
                .customerIdToString()
          }
      if (_tmpCustomerId == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmpCustomerId)
      }
      val _tmpDate: String? = with(dao.converters) { date.instantToString() }
      if (_tmpDate == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpDate)
      }
      val _tmpTicketId: String? =
          with(dao.converters) {
            TicketId(
                    ticketId,
                )
                .ticketIdToString()
          }
      if (_tmpTicketId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpTicketId)
      }
      statement.step()
    } finally {
      // Running in finally releases the statement even if a converter, a bind or the step throws.
      statement.close()
    }
  }
}
