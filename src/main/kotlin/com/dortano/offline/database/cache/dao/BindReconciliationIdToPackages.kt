/*
 * Binds one reconciliation id and a list of package ids to a caller-supplied SQL statement, runs
 * it once, and always closes it. The reconciliation id takes parameter 1, and the package ids take
 * parameters 2 onward in list order.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.PackageId
import com.dortano.core.model.ReconciliationId

internal suspend fun bindReconciliationIdToPackages(
    _connection: SQLiteConnection,
    _sql: String,
    reconciliationId: ReconciliationId?,
    packageIds: List<PackageId>,
    dao: PackageDaoImpl
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // A null id throws IllegalStateException before anything is bound, so the statement never runs
    // without parameter 1.
    if (reconciliationId == null) {
      error("Cannot bind NULLABLE value 'uuid' of inline class 'ReconciliationId' to a NOT NULL column.")
    }
    val _tmp: String? = dao.converters.uuidToString(reconciliationId.uuid)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, _tmp)
    }
    _argIndex = 2
    // Each package takes the next parameter, so three ids bind to 2, 3 and 4. An empty list leaves
    // only parameter 1 bound, and step still runs.
    for (packageId in packageIds) {
      val _tmp_1: String? = dao.converters.modelIdToString(packageId)
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp_1)
      }
      _argIndex++
    }
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
