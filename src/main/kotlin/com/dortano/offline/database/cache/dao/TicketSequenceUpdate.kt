/*
 * Executes sql once on the given connection. The sequence number is bound as an integer at
 * position 1 and the ticket id, converted to text, at position 2.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.TicketId

import kotlin.uuid.Uuid

/** Binds the sequence number and ticket id to [sql] and executes it once. */
@Suppress("ktlint", "detekt", "ConstPropertyName")
internal class TicketSequenceUpdate(
    private val sql: String,
    private val sequence: Int,
    private val dao: TicketDao_Impl,
    private val ticketId: Uuid,
) {
  suspend operator fun invoke(connection: SQLiteConnection) {
    val statement = connection.prepare(sql)
    try {
      // The Int widens to Long for bindLong, so every Int value, negative ones included, is bound
      // unchanged.
      statement.bindLong(1, sequence.toLong())
      val _tmpTicketId: String? =
          with(dao.converters) {
            TicketId(
                    ticketId,
                )
                .ticketIdToString()
          }
      if (_tmpTicketId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpTicketId)
      }
      statement.step()
    } finally {
      statement.close()
    }
  }
}
