/*
 * Runs a caller-supplied SQL query with an account id and a location id bound as its first two
 * parameters, then turns each result row into a QuickWordEntity. Column positions are looked up by
 * name once, before the first row is read. The three id columns must convert to a Uuid, and a row
 * where one does not raises an error. The two color columns may be null. The prepared statement is
 * closed in a finally block, so it is released even when binding or reading throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.offline.database.cache.model.QuickWordEntity

import kotlin.uuid.Uuid

/**
 * Returns an empty list when the query yields no rows. The account id always goes to parameter 1
 * and the location id to parameter 2, so the SQL's placeholders must be in that order.
 */
internal suspend fun CacheDao_Impl.runAccountLocationQuery(
    connection: SQLiteConnection,
    sql: String,
    accountId: AccountId,
    locationId: LocationId,
): List<QuickWordEntity> {
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        // modelIdToString may return null. The branch then binds SQL NULL instead of text, and the
        // same rule is used for the location id below.
        val _tmpAccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpAccountId == null) {
            statement.bindNull(_argIndex)
        } else {
            statement.bindText(_argIndex, _tmpAccountId)
        }
        _argIndex = 2
        val _tmpLocationId: String? = __converters.modelIdToString(locationId)
        if (_tmpLocationId == null) {
            statement.bindNull(_argIndex)
        } else {
            statement.bindText(_argIndex, _tmpLocationId)
        }
        // getColumnIndexOrThrow throws if the result has no column of that name, so a query
        // missing any of these seven columns fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(statement, "account_id")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(statement, "location_id")
        val _columnIndexOfRank: Int = getColumnIndexOrThrow(statement, "rank")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(statement, "value")
        val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(statement, "text_color")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(statement, "background_color")
        val _result: MutableList<QuickWordEntity> = mutableListOf()
        // step advances to the next row and returns false once rows run out, which ends the loop.
        while (statement.step()) {
            val _item: QuickWordEntity
            val _tmpId: QuickWordId
            val _tmp: String?
            if (statement.isNull(_columnIndexOfId)) {
                _tmp = null
            } else {
                _tmp = statement.getText(_columnIndexOfId)
            }
            // A NULL id column reaches stringToUuid as null. If the conversion yields null, error
            // throws an IllegalStateException that ends the whole query, and the rows already read
            // are not returned.
            val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
            if (_tmp_1 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpId = QuickWordId(_tmp_1)
            }
            val _tmpAccountId_1: AccountId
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
                _tmpAccountId_1 = AccountId(_tmp_3)
            }
            val _tmpLocationId_1: LocationId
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
                _tmpLocationId_1 = LocationId(_tmp_5)
            }
            val _tmpRank: String
            // rank and value are read with getText and no isNull check, so the code treats both
            // columns as never null, unlike the two color columns.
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
            _item =
                QuickWordEntity(
                    id = _tmpId,
                    accountId = _tmpAccountId_1,
                    locationId = _tmpLocationId_1,
                    rank = _tmpRank,
                    value = _tmpValue,
                    textColor = _tmpTextColor,
                    backgroundColor = _tmpBackgroundColor,
                )
            // Rows are appended in the order the statement returns them. No sorting or
            // de-duplication happens here.
            _result.add(_item)
        }
        return _result
    } finally {
        // Closing in finally runs on the normal return and also when error or a column lookup
        // throws.
        statement.close()
    }
}
