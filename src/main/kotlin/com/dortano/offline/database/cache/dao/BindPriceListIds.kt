package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.price.PriceListId

/**
 * Binds each [PriceListId] to the consecutive placeholders of [sql]
 * and executes the statement once.
 *
 * The [sql] already contains the placeholders; this just feeds them
 * the actual values via the type converter.
 */
internal class BindPriceListIds(
    private val sql: String,
    private val priceListIds: List<PriceListId>,
    private val queries: PriceListCacheQueries,
) : suspend (SQLiteConnection) -> Unit {
    override suspend operator fun invoke(connection: SQLiteConnection) {
        // The statement is closed in the finally block, so it is released even when binding or
        // stepping throws.
        val statement = connection.prepare(sql)
        try {
            // SQLite placeholders are 1-based, so the first id goes to placeholder 1; the sql must
            // hold exactly priceListIds.size placeholders.
            var bindIndex = 1
            for (id in priceListIds) {
                val idText = queries.converters.modelIdToString(id)
                if (idText == null) {
                    statement.bindNull(bindIndex)
                } else {
                    statement.bindText(bindIndex, idText)
                }
                bindIndex++
            }
            // Stepped once only, so any rows returned are ignored.
            statement.step()
        } finally {
            statement.close()
        }
    }
}
