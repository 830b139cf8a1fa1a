/*
 * Runs a caller-supplied query whose parameters are filled, in list order, with the given quick
 * word ids, and maps each returned row to a QuickWordEntity. Column positions are resolved by name
 * once, then every row is read the same way. The id, account and location columns must convert to
 * a Uuid or the query stops with an error, while the two color columns may be null. The statement
 * is closed in a finally block whether the read succeeds or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.offline.database.cache.model.QuickWordEntity

import kotlin.uuid.Uuid

internal suspend fun CacheDao_Impl.runQuickWordsQuery(
    connection: SQLiteConnection,
    sql: String,
    ids: List<QuickWordId>,
): List<QuickWordEntity> {
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        // Each id takes the next parameter index, starting at 1. For ids [a, b, c] the bindings
        // are 1→a, 2→b, 3→c, so the loop binds exactly ids.size parameters. An empty list binds
        // none.
        for (_item in ids) {
            // A null from the converter binds SQL NULL at that index. The index still advances, so
            // later ids keep their positions.
            val _tmpKey: String? = __converters.modelIdToString(_item)
            if (_tmpKey == null) {
                statement.bindNull(_argIndex)
            } else {
                statement.bindText(_argIndex, _tmpKey)
            }
            _argIndex++
        }
        // Any of the seven named columns absent from the result makes getColumnIndexOrThrow throw
        // here, before stepping.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(statement, "account_id")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(statement, "location_id")
        val _columnIndexOfRank: Int = getColumnIndexOrThrow(statement, "rank")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(statement, "value")
        val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(statement, "text_color")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(statement, "background_color")
        val _result: MutableList<QuickWordEntity> = mutableListOf()
        while (statement.step()) {
            val _item_1: QuickWordEntity
            val _tmpId: QuickWordId
            val _tmp: String?
            if (statement.isNull(_columnIndexOfId)) {
                _tmp = null
            } else {
                _tmp = statement.getText(_columnIndexOfId)
            }
            // If a row's id is NULL or does not convert, error throws. The rows collected so far
            // are discarded, and the finally block still closes the statement.
            val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
            if (_tmp_1 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpId = QuickWordId(_tmp_1)
            }
            val _tmpAccountId: AccountId
            val _tmp_2: String?
            if (statement.isNull(_columnIndexOfAccountId)) {
                _tmp_2 = null
            } else {
                _tmp_2 = statement.getText(_columnIndexOfAccountId)
            }
            val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
            if (_tmp_3 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpAccountId = AccountId(_tmp_3)
            }
            val _tmpLocationId: LocationId
            val _tmp_4: String?
            if (statement.isNull(_columnIndexOfLocationId)) {
                _tmp_4 = null
            } else {
                _tmp_4 = statement.getText(_columnIndexOfLocationId)
            }
            val _tmp_5: Uuid? = __converters.stringToUuid(_tmp_4)
            if (_tmp_5 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpLocationId = LocationId(_tmp_5)
            }
            val _tmpRank: String
            // rank and value have no isNull check, so these two columns are treated as non-null
            // text.
            _tmpRank = statement.getText(_columnIndexOfRank)
            val _tmpValue: String
            _tmpValue = statement.getText(_columnIndexOfValue)
            val _tmpTextColor: String?
            if (statement.isNull(_columnIndexOfTextColor)) {
                _tmpTextColor = null
            } else {
                _tmpTextColor = statement.getText(_columnIndexOfTextColor)
            }
            val _tmpBackgroundColor: String?
            if (statement.isNull(_columnIndexOfBackgroundColor)) {
                _tmpBackgroundColor = null
            } else {
                _tmpBackgroundColor = statement.getText(_columnIndexOfBackgroundColor)
            }
            _item_1 =
                QuickWordEntity(
                    id = _tmpId,
                    accountId = _tmpAccountId,
                    locationId = _tmpLocationId,
                    rank = _tmpRank,
                    value = _tmpValue,
                    textColor = _tmpTextColor,
                    backgroundColor = _tmpBackgroundColor,
                )
            // Results keep the statement's row order. That order need not follow the order of ids,
            // and an id with no matching row simply adds nothing.
            _result.add(_item_1)
        }
        return _result
    } finally {
        // Releases the prepared statement on both the normal return and on any exception.
        statement.close()
    }
}
