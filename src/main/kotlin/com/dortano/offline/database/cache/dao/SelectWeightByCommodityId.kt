/*
 * Reads one weight for a commodity by binding its id as the only parameter, stepping once and
 * converting column 0 of the first row; any further rows are ignored.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId

internal fun PackageDaoImpl.selectWeightByCommodityId(connection: SQLiteConnection, query: String, commodityId: CommodityId): Weight? {
  val stmt = connection.prepare(query)
  try {
    var _argIndex = 1
    val _tmp = converters.modelIdToString(commodityId)
    if (_tmp == null) {
      stmt.bindNull(_argIndex)
    } else {
      stmt.bindText(_argIndex, _tmp)
    }
    // When step finds no row the result is null, while a NULL column passes null into
    // longToWeight.
    return if (stmt.step()) {
      val _tmp_1: Long? = if (stmt.isNull(0)) {
        null
      } else {
        stmt.getLong(0)
      }
      converters.longToWeight(_tmp_1)
    } else {
      null
    }
  } finally {
    stmt.close()
  }
}
