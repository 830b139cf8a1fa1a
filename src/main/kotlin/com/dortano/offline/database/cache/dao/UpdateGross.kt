/*
 * Sets a package's gross weight: the weight, converted to a long, fills parameter 1, the package
 * id fills parameter 2, and the statement runs once.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.common.value.Weight
import com.dortano.core.model.PackageId

internal fun PackageDaoImpl.updateGross(
  connection: SQLiteConnection,
  query: String,
  gross: Weight,
  packageId: PackageId,
) {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    val _tmp = converters.weightToLong(gross)
    if (_tmp == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindLong(_argIndex, _tmp)
    }
    // The binding order is fixed, so the query must place the weight placeholder before the id
    // placeholder.
    _argIndex = 2
    val _tmp_1 = converters.modelIdToString(packageId)
    if (_tmp_1 == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp_1)
    }
    stmt.step()
  } finally {
    stmt.close()
  }
}
