/*
 * Runs one account-scoped SQL statement on a given connection and turns each result row into a
 * price-tier record without converting any column, so the caller receives the three values exactly
 * as text. The account id goes through the shared converters before it is bound, and the prepared
 * statement is closed on every path.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceTierRecord

/**
 * Reads the first three columns of each row that [sql] returns for the
 * account as raw text into a [PriceTierRecord].
 */
internal class AccountPriceTiersQuery(
    private val sql: String,
    private val queries: PriceListCacheQueries,
    private val accountId: AccountId,
) : suspend (SQLiteConnection) -> List<PriceTierRecord> {
    override suspend operator fun invoke(connection: SQLiteConnection): List<PriceTierRecord> {
        val statement = connection.prepare(sql)
        try {
            val accountIdText = queries.converters.modelIdToString(accountId)
            if (accountIdText == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, accountIdText)
            }
            val results = mutableListOf<PriceTierRecord>()
            // Each successful step yields one record. When the query returns no rows, the loop
            // never runs and an empty list is returned.
            while (statement.step()) {
                results.add(
                    PriceTierRecord(
                        priceListId = statement.getText(0),
                        commodityId = statement.getText(1),
                        minimumWeight = statement.getText(2),
                    ),
                )
            }
            return results
        } finally {
            statement.close()
        }
    }
}
