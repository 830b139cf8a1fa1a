/*
 * Prepares the given SQL, binds the ticket id encoded by the DAO's converter to its single
 * placeholder, steps it once and closes it.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.TicketId
import kotlin.uuid.Uuid

internal class TicketIdBindingLambda(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val ticketId: Uuid,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val handleInt: SQLiteStatement = connection.prepare(sql)
    try {
      // The raw Uuid is wrapped in TicketId first so that the converter's TicketId encoding
      // applies.
      val encoded: String? = TicketDao_Impl.converter(dao).encode(TicketId(ticketId))
      if (encoded == null) {
        handleInt.bindNull(1)
      } else {
        handleInt.bindText(1, encoded)
      }
      handleInt.step()
    } finally {
      handleInt.close()
    }
  }
}
