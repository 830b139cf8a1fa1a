/*
 * Executes a statement that takes one price-list item id and returns nothing. The id is converted
 * to text by the shared converters, or bound as SQL NULL when the converter yields null, and the
 * statement is closed even if binding or execution throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.price.PriceListItemId

/**
 * Binds a single [PriceListItemId] to [sql] and executes the statement once.
 */
internal class BindPriceListItemId(
    private val sql: String,
    private val queries: PriceListCacheQueries,
    private val priceListItemId: PriceListItemId,
) : suspend (SQLiteConnection) -> Unit {
    override suspend operator fun invoke(connection: SQLiteConnection) {
        val statement = connection.prepare(sql)
        try {
            val idText = queries.converters.modelIdToString(priceListItemId)
            if (idText == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, idText)
            }
            // The result of step is ignored, so any rows the statement might produce are never
            // read.
            statement.step()
        } finally {
            statement.close()
        }
    }
}
