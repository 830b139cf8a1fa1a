/*
 * Binds each package id, in list order, to consecutive query parameters starting at 1, then steps
 * once, so the query needs one placeholder per id.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.PackageId

internal fun PackageDaoImpl.deleteByIds(
  connection: SQLiteConnection,
  query: String,
  packageIds: List<PackageId>,
) {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    for (_item in packageIds) {
      val _tmp = converters.modelIdToString(_item)
      if (_tmp == null) {
        stmt.bindNull(_argIndex)
      } else {
        stmt.bindText(_argIndex, _tmp)
      }
      // For three ids, parameters 1, 2 and 3 are filled; an empty list binds nothing.
      _argIndex++
    }
    stmt.step()
  } finally {
    stmt.close()
  }
}
