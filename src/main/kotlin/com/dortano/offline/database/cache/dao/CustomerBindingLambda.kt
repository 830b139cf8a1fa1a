/*
 * Runs one SQL statement on a given connection with three positional parameters: a customer id, an
 * instant, then a second customer id. Each value is turned into text by the converter reached
 * through the DAO. The statement is prepared, bound, stepped once, and closed even if binding
 * fails.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.CustomerId
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal class CustomerBindingLambda(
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
      // A null encoding is bound as SQL NULL, so placeholder 1 is always given a value.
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
      handleInt.close()
    }
  }
}
