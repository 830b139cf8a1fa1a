/*
 * Binds a nullable shipment id to parameter 1 and a package id to parameter 2 of a caller-supplied
 * SQL statement, runs it once, and closes it even if binding or stepping throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentId

internal suspend fun bindShipmentIdToPackage(
    _connection: SQLiteConnection,
    _sql: String,
    shipmentId: ShipmentId?,
    packageId: PackageId,
    dao: PackageDaoImpl
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The shipment id is nullable, and any null text from the converter binds SQL NULL rather than
    // failing. A null shipment therefore reaches the statement as NULL in parameter 1.
    val _tmp: String? = dao.converters.modelIdToString(shipmentId)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, _tmp)
    }
    _argIndex = 2
    val _tmp_1: String? = dao.converters.modelIdToString(packageId)
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, _tmp_1)
    }
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
