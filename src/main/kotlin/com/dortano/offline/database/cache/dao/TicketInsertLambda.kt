/*
 * Runs one statement with eight text parameters on the given connection. The values come from the
 * account, location and ticket ids, a currency, an instant and a reference id, each encoded by the
 * DAO's converter. A null encoding is bound as NULL. The prepared statement is closed in finally,
 * so a failed encode still releases it.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class TicketInsertLambda(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val accountId: Uuid,
    private val locationId: Uuid,
    private val ticketId: Uuid,
    private val currency: io.fluidsonic.currency.Currency,
    private val instant: Instant,
    private val referenceId: Uuid,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val handleInt: SQLiteStatement = connection.prepare(sql)
    try {
      val encoded: String? = TicketDao_Impl.converter(dao).encode(AccountId(accountId))
      if (encoded == null) {
        handleInt.bindNull(1)
      } else {
        handleInt.bindText(1, encoded)
      }
      val encoded_1: String? = TicketDao_Impl.converter(dao).encode(LocationId(locationId))
      if (encoded_1 == null) {
        handleInt.bindNull(2)
      } else {
        handleInt.bindText(2, encoded_1)
      }
      val encoded_2: String? = TicketDao_Impl.converter(dao).encode(TicketId(ticketId))
      if (encoded_2 == null) {
        handleInt.bindNull(3)
      } else {
        handleInt.bindText(3, encoded_2)
      }
      val encoded_3: String? = TicketDao_Impl.converter(dao).encode(currency)
      if (encoded_3 == null) {
        handleInt.bindNull(4)
      } else {
        handleInt.bindText(4, encoded_3)
      }
      // The same instant fills placeholders 5 and 6, so both columns it sets receive identical
      // timestamp text.
      val encoded_4: String? = TicketDao_Impl.converter(dao).encode(instant)
      if (encoded_4 == null) {
        handleInt.bindNull(5)
      } else {
        handleInt.bindText(5, encoded_4)
      }
      val encoded_5: String? = TicketDao_Impl.converter(dao).encode(instant)
      if (encoded_5 == null) {
        handleInt.bindNull(6)
      } else {
        handleInt.bindText(6, encoded_5)
      }
      // The reference id is encoded as a plain Uuid through encodeUuid, not wrapped in an id type
      // like the other ids.
      val encoded_6: String? = TicketDao_Impl.converter(dao).encodeUuid(referenceId)
      if (encoded_6 == null) {
        handleInt.bindNull(7)
      } else {
        handleInt.bindText(7, encoded_6)
      }
      // Placeholder 8 repeats the location id bound at 2, so the SQL must declare eight
      // placeholders in exactly this order.
      val encoded_7: String? = TicketDao_Impl.converter(dao).encode(LocationId(locationId))
      if (encoded_7 == null) {
        handleInt.bindNull(8)
      } else {
        handleInt.bindText(8, encoded_7)
      }
      handleInt.step()
    } finally {
      handleInt.close()
    }
  }
}
