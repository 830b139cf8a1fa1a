/*
 * Runs one statement for a ticket. The status, the instant and the ticket id are encoded by the
 * DAO's converter and bound as text to placeholders 1 to 3, or as NULL when encoding yields null.
 * The statement is stepped once and always closed.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class TicketStatusTimeBindingLambda(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val status: TicketStatus,
    private val instant: Instant,
    private val ticketId: Uuid,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val handleInt: SQLiteStatement = connection.prepare(sql)
    try {
      val encoded: String? = TicketDao_Impl.converter(dao).encode(status)
      if (encoded == null) {
        handleInt.bindNull(1)
      } else {
        handleInt.bindText(1, encoded)
      }
      val encoded_1: String? = TicketDao_Impl.converter(dao).encode(instant)
      if (encoded_1 == null) {
        handleInt.bindNull(2)
      } else {
        handleInt.bindText(2, encoded_1)
      }
      // The Uuid is wrapped in TicketId so the ticket id goes through the converter's TicketId
      // encoding.
      val encoded_2: String? = TicketDao_Impl.converter(dao).encode(TicketId(ticketId))
      if (encoded_2 == null) {
        handleInt.bindNull(3)
      } else {
        handleInt.bindText(3, encoded_2)
      }
      handleInt.step()
    } finally {
      handleInt.close()
    }
  }
}
