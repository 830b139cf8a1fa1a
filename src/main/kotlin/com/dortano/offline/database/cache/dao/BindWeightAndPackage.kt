/*
 * Binds a weight and a package id as the first and second parameters of one SQL statement, then
 * steps it once on the given connection. The weight becomes an integer through weightToLong and
 * the id becomes text through modelIdToString, both from the DAO's converters.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.common.value.Weight
import com.dortano.core.model.PackageId

/**
 * Runs [sql] with a weight as the first argument and a package id as the second.
 */
internal class BindWeightAndPackage(
    private val sql: String,
    private val dao: PackageDaoImpl,
    private val weight: Weight,
    private val packageId: PackageId
) {
    public suspend fun run(connection: SQLiteConnection) {
        val statement = connection.prepare(sql)
        try {
            var _argIndex = 1
            val _tmpWeight: Long? = with(dao.converters) { weightToLong(weight) }
            // A null conversion result is bound as SQL NULL rather than a number.
            if (_tmpWeight == null) {
                statement.bindNull(_argIndex)
            } else {
                statement.bindLong(_argIndex, _tmpWeight)
            }
            _argIndex = 2
            val _tmpPackageId: String? = with(dao.converters) { modelIdToString(packageId) }
            if (_tmpPackageId == null) {
                statement.bindNull(_argIndex)
            } else {
                statement.bindText(_argIndex, _tmpPackageId)
            }
            statement.step()
        } finally {
            // Closing in finally releases the statement even when binding or step() throws.
            statement.close()
        }
    }
}
