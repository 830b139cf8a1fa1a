/*
 * Runs one statement that binds a note as-is to placeholder 1 and puts the instant and ticket id,
 * encoded by the DAO's converter, into placeholders 2 and 3. The statement is then stepped once
 * and closed.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.TicketId
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class TicketNoteBindingLambda(
    private val sql: String,
    private val note: String?,
    private val dao: TicketDao_Impl,
    private val instant: Instant,
    private val ticketId: Uuid,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val handleInt: SQLiteStatement = connection.prepare(sql)
    try {
      // The note bypasses the converter: a null note is bound as SQL NULL, and non-null text goes
      // in unconverted.
      if (note == null) {
        handleInt.bindNull(1)
      } else {
        handleInt.bindText(1, note)
      }
      val encoded: String? = TicketDao_Impl.converter(dao).encode(instant)
      if (encoded == null) {
        handleInt.bindNull(2)
      } else {
        handleInt.bindText(2, encoded)
      }
      val encoded_1: String? = TicketDao_Impl.converter(dao).encode(TicketId(ticketId))
      if (encoded_1 == null) {
        handleInt.bindNull(3)
      } else {
        handleInt.bindText(3, encoded_1)
      }
      handleInt.step()
    } finally {
      handleInt.close()
    }
  }
}
