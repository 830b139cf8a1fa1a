/*
 * Writes a package status: the status converted to text binds parameter 1, the package id binds
 * parameter 2, and one step executes the update.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus

internal fun PackageDaoImpl.updateStatus(
  connection: SQLiteConnection,
  query: String,
  status: PackageStatus,
  packageId: PackageId,
) {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    val _tmp = converters.packageStatusToString(status)
    if (_tmp == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp)
    }
    _argIndex = 2
    val _tmp_1 = converters.modelIdToString(packageId)
    if (_tmp_1 == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp_1)
    }
    // The result of step is ignored, so an id that matches no row raises no error.
    stmt.step()
  } finally {
    stmt.close()
  }
}
