/*
 * Changes or clears a package's type: parameter 1 gets the type as text, or NULL when none is
 * given, and parameter 2 gets the package id.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageType

internal fun PackageDaoImpl.updatePackageType(
  connection: SQLiteConnection,
  query: String,
  packageType: PackageType?,
  packageId: PackageId,
) {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    // Null is checked before conversion, so packageTypeToString only ever receives a non-null
    // type.
    if (packageType == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, packageTypeToString(packageType))
    }
    _argIndex = 2
    val _tmp = converters.modelIdToString(packageId)
    if (_tmp == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp)
    }
    stmt.step()
  } finally {
    stmt.close()
  }
}
