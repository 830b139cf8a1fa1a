package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId

/**
 * Reads the price-list id in the first column of the first row that
 * [sql] returns for the account, or null when there is no row or the
 * column is null.
 */
internal class DefaultPriceListIdQuery(
    private val sql: String,
    private val queries: PriceListCacheQueries,
    private val accountId: AccountId,
) : suspend (SQLiteConnection) -> PriceListId? {
    override suspend operator fun invoke(connection: SQLiteConnection): PriceListId? {
        val statement = connection.prepare(sql)
        try {
            // A null conversion binds SQL NULL, so the lookup runs instead of failing.
            val accountIdText = queries.converters.modelIdToString(accountId)
            if (accountIdText == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, accountIdText)
            }
            // Only the first row is read; further rows are ignored.
            return if (statement.step()) {
                // A null column yields null, the same result as no row at all.
                if (statement.isNull(0)) {
                    null
                } else {
                    val idText = if (statement.isNull(0)) null else statement.getText(0)
                    // Text that converts to null throws rather than returning null.
                    val idUuid = queries.converters.stringToUuid(idText)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    PriceListId(idUuid)
                }
            } else {
                null
            }
        } finally {
            statement.close()
        }
    }
}
