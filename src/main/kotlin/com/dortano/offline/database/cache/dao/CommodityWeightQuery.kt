/*
 * Looks up one Weight for a commodity id. The id is turned into text by the dao's converters and
 * bound as the query's only parameter. The statement is stepped once and the first column is read
 * as a Long and handed to longToWeight. The prepared statement is closed in a finally block
 * whether the read returns or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId
import kotlin.uuid.Uuid

class CommodityWeightQuery(
    private val query: String,
    private val dao: PackageDaoImpl,
    private val id: Uuid,
) {
    suspend fun runOnConnection(connection: SQLiteConnection): Weight? {
        // Returns the weight in the first column of the first row, or null when there is no row or
        // that column is NULL.
        val _stmt: SQLiteStatement = connection.prepare(query)
        try {
            val _argIndex = 1
            // The raw Uuid is wrapped in CommodityId before conversion; if the converter yields
            // null, the parameter is bound as SQL NULL instead of text.
            val _value: String? = dao.converters.modelIdToString(CommodityId(id))
            if (_value == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _value)
            }
            val _tmpResult: Weight?
            if (_stmt.step()) {
                val _tmpLong: Long?
                val _tmpValue: Long?
                if (_stmt.isNull(0)) {
                    _tmpValue = null
                } else {
                    _tmpValue = _stmt.getLong(0)
                }
                _tmpLong = _tmpValue
                _tmpResult = dao.converters.longToWeight(_tmpLong)
            } else {
                _tmpResult = null
            }
            return _tmpResult
        } finally {
            _stmt.close()
        }
    }
}
