/*
 * Executes a single statement whose three placeholders receive, in order, an encoded customer id,
 * an encoded instant and a second encoded customer id. Each value passes through the DAO's
 * converter and is bound as text, or as NULL when the converter yields null. The statement is then
 * stepped once.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.CustomerId
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class CustomerTicketBindingLambda(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val customerId: Uuid,
    private val instant: Instant,
    private val secondCustomerId: Uuid,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val handleInt: SQLiteStatement = connection.prepare(sql)
    try {
      val encoded: String? = TicketDao_Impl.converter(dao).encode(CustomerId(customerId))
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
      val encoded_2: String? = TicketDao_Impl.converter(dao).encode(CustomerId(secondCustomerId))
      if (encoded_2 == null) {
        handleInt.bindNull(3)
      } else {
        handleInt.bindText(3, encoded_2)
      }
      handleInt.step()
    } finally {
      // Closing in finally releases the prepared statement even if encoding or stepping throws.
      handleInt.close()
    }
  }
}
