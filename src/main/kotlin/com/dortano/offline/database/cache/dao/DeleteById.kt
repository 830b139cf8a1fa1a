/*
 * Binds one package id as the query's single parameter and steps the statement once to run the
 * delete.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.PackageId

internal fun PackageDaoImpl.deleteById(
  connection: SQLiteConnection,
  query: String,
  packageId: PackageId,
) {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    val _tmp = converters.modelIdToString(packageId)
    if (_tmp == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp)
    }
    stmt.step()
  } finally {
    // Closing in finally releases the statement even if binding or stepping throws.
    stmt.close()
  }
}
