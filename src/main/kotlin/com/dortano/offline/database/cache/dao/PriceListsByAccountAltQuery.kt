/*
 * Lists the price lists of one account by binding its id to the first placeholder and converting
 * each returned row into an entity. The binding, column lookup and row mapping match the non-Alt
 * query line for line, so a change to the mapping applies to both.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.PriceListEntity

/**
 * Same shape as [PriceListsByAccountQuery]: reads every
 * [PriceListEntity] row that [sql] returns for an account.
 */
internal class PriceListsByAccountAltQuery(
    private val sql: String,
    private val queries: PriceListCacheQueries,
    private val accountId: AccountId,
) : suspend (SQLiteConnection) -> List<PriceListEntity> {
    override suspend operator fun invoke(connection: SQLiteConnection): List<PriceListEntity> {
        val statement = connection.prepare(sql)
        try {
            val accountIdText = queries.converters.modelIdToString(accountId)
            if (accountIdText == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, accountIdText)
            }
            // Columns are found by name, so the statement may return them in any order or include
            // others. A missing column throws before any row is read.
            val columnIndexOfId = getColumnIndexOrThrow(statement, "id")
            val columnIndexOfAccountId = getColumnIndexOrThrow(statement, "account_id")
            val columnIndexOfName = getColumnIndexOrThrow(statement, "name")
            val columnIndexOfIsDefault = getColumnIndexOrThrow(statement, "is_default")
            val result = mutableListOf<PriceListEntity>()
            while (statement.step()) {
                // Both id columns must be non-null and convertible to a Uuid. Otherwise an
                // IllegalStateException ends the call and no list is returned.
                val idText = if (statement.isNull(columnIndexOfId)) null else statement.getText(columnIndexOfId)
                val idUuid = queries.converters.stringToUuid(idText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val rowAccountIdText = if (statement.isNull(columnIndexOfAccountId)) null else statement.getText(columnIndexOfAccountId)
                val accountUuid = queries.converters.stringToUuid(rowAccountIdText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                // The name is read as text without a null check. The is_default flag is true for
                // any non-zero value: 1 gives true and 0 gives false.
                val item = PriceListEntity(
                    id = PriceListId(idUuid),
                    accountId = AccountId(accountUuid),
                    name = statement.getText(columnIndexOfName),
                    isDefault = (statement.getLong(columnIndexOfIsDefault).toInt() != 0),
                )
                result.add(item)
            }
            // An account with no matching rows yields an empty list.
            return result
        } finally {
            statement.close()
        }
    }
}
