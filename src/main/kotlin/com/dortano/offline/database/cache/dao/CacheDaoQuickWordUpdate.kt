/*
 * Executes a caller-supplied statement with one quick word id bound to parameter 1 as text, or as
 * NULL when the converter returns null. It steps once and always closes the statement.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.QuickWordId

internal suspend fun CacheDao_Impl.runQuickWordUpdate(
    connection: SQLiteConnection,
    sql: String,
    id: QuickWordId,
) {
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        val _tmpId: String? = __converters.modelIdToString(id)
        if (_tmpId == null) {
            statement.bindNull(_argIndex)
        } else {
            statement.bindText(_argIndex, _tmpId)
        }
        // One step runs the statement, and no result rows are read.
        statement.step()
    } finally {
        statement.close()
    }
}
