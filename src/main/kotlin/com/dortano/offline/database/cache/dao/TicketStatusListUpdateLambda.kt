/*
 * Runs one statement that binds a status, an instant and a ticket id, then a variable number of
 * statuses, and returns how many rows it changed. All values are encoded through the DAO's
 * converter. The SQL must carry three fixed placeholders followed by exactly one per entry in
 * statuses.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class TicketStatusListUpdateLambda(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val status: TicketStatus,
    private val instant: Instant,
    private val ticketId: Uuid,
    private val statuses: List<TicketStatus>,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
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
      val encoded_2: String? = TicketDao_Impl.converter(dao).encode(TicketId(ticketId))
      if (encoded_2 == null) {
        handleInt.bindNull(3)
      } else {
        handleInt.bindText(3, encoded_2)
      }
      // List items start after the three fixed parameters. For example, two statuses are bound at
      // 4 and 5, and an empty list binds nothing more.
      var _argIndex: Int = 4
      for (_item: TicketStatus in statuses) {
        val encoded_3: String? = TicketDao_Impl.converter(dao).encode(_item)
        if (encoded_3 == null) {
          handleInt.bindNull(_argIndex)
        } else {
          handleInt.bindText(_argIndex, encoded_3)
        }
        _argIndex++
      }
      handleInt.step()
      // The changed-row count is read from the connection right after step, before any other
      // statement can alter it.
      val _result: Int = getTotalChangedRows(connection)
      return _result
    } finally {
      handleInt.close()
    }
  }
}
