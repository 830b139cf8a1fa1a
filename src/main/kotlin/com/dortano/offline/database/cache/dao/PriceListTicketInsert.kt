/*
 * Executes sql once on a caller-supplied connection with three text parameters produced by the
 * DAO's converters: the price list id at 1, the instant at 2 and the ticket id at 3. The statement
 * is prepared, bound and stepped, then closed inside invoke.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.TicketId
import com.dortano.core.model.price.PriceListId

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Binds the price list id, date and ticket id to [sql] and executes it once. */
@Suppress("ktlint", "detekt", "ConstPropertyName")
internal class PriceListTicketInsert(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val priceListId: Uuid,
    private val date: Instant,
    private val ticketId: Uuid,
) {
  suspend operator fun invoke(connection: SQLiteConnection) {
    val statement = connection.prepare(sql)
    try {
      val _tmpPriceListId: String? =
          with(dao.converters) {
            // priceListId is non-null and is always wrapped. NULL is bound at position 1 only if
            // the converter itself returns null.
            PriceListId(
                    priceListId,
                )
                .priceListIdToString()
          }
      if (_tmpPriceListId == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmpPriceListId)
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
      // The finally block closes the statement whether or not the step succeeds.
      statement.close()
    }
  }
}
