/*
 * Binds a nullable text and a package id as the first and second parameters of one SQL statement,
 * then steps it once on the given connection. The package id becomes text through the DAO's
 * converters.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.PackageId

/**
 * Runs [sql] with a nullable text as the first argument and a package id as the second.
 */
internal class BindTextAndPackage(
    private val sql: String,
    private val text: String?,
    private val dao: PackageDaoImpl,
    private val packageId: PackageId
) {
    public suspend fun run(connection: SQLiteConnection) {
        val statement = connection.prepare(sql)
        try {
            var _argIndex = 1
            // The text is bound unchanged, and null becomes SQL NULL.
            if (text == null) {
                statement.bindNull(_argIndex)
            } else {
                statement.bindText(_argIndex, text)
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
            // Closing in finally releases the statement even if binding or stepping fails.
            statement.close()
        }
    }
}
