/*
 * Binds a commodity id and a package id as the first and second parameters of one SQL statement,
 * then steps it once on the given connection. Both ids are turned into text by the converters of
 * the PackageDaoImpl, and a null commodity id, or any null conversion result, is bound as SQL
 * NULL.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId

/**
 * Runs [sql] with a nullable commodity id as the first argument and a package id as the second.
 */
internal class BindCommodityAndPackage(
    private val sql: String,
    private val dao: PackageDaoImpl,
    private val commodityId: CommodityId?,
    private val packageId: PackageId
) {
    public suspend fun run(connection: SQLiteConnection) {
        val statement = connection.prepare(sql)
        try {
            var _argIndex = 1
            val _tmpCommodityId: String? = with(dao.converters) { modelIdToString(commodityId) }
            if (_tmpCommodityId == null) {
                statement.bindNull(_argIndex)
            } else {
                statement.bindText(_argIndex, _tmpCommodityId)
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
            // Closing in finally releases the prepared statement even when binding or step()
            // throws.
            statement.close()
        }
    }
}
