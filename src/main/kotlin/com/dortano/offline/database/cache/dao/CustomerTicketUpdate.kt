/*
 * Prepares sql on the given connection and binds three values as converter-produced text at
 * indexes 1 to 3: the customer id, which may be null, then the instant and the ticket id. It then
 * steps once and closes the statement. The statement's placeholders must take these values in
 * exactly this order.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.CustomerId
import com.dortano.core.model.TicketId

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Binds the customer id, date and ticket id to [sql] and executes it once. */
@Suppress("ktlint", "detekt", "ConstPropertyName")
internal class CustomerTicketUpdate(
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
            // When customerId is null, the CustomerId wrapper is skipped and the converter
            // receives null. A null string from the converter makes index 1 bind NULL.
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
      // Closing in finally frees the statement on every path, including a failed bind.
      statement.close()
    }
  }
}
