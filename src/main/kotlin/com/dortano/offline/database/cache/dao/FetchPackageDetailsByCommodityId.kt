/*
 * Runs a package query filtered by one commodity id and returns each row as a PackageWithDetails
 * holding the package, its commodity and its pictures. The statement is stepped twice. The first
 * walk gathers raw commodity_id and id texts as map keys. Then dao.fetchCommodities and
 * dao.fetchPictures fill those maps over the same connection. The second walk decodes every column
 * and attaches the related entries by the same keys. Column positions are resolved once by name.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.PictureEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid

internal suspend fun fetchPackageDetailsByCommodityId(
    _connection: SQLiteConnection,
    _sql: String,
    commodityId: CommodityId,
    dao: PackageDaoImpl
): List<PackageWithDetails> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The commodity id goes to parameter 1, and a null converter result binds SQL NULL.
    val _tmp: String? = dao.converters.modelIdToString(commodityId)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, _tmp)
    }
    // Each lookup throws if the name is missing from the result columns, so a schema mismatch
    // fails before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt,
        "account_id")
    val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt,
        "commodity_id")
    val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt,
        "unit_of_measure")
    val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
    val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt,
        "package_type")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
        "created_at")
    val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt,
        "created_by")
    val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt,
        "reconciliation_id")
    val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt,
        "shipment_id")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    // Keys are the raw commodity_id text, not converted ids. Values stay null until
    // fetchCommodities receives the map, and the second pass reads whatever value each key then
    // holds.
    val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
    // Every package id seen in the first pass gets an empty list here. This is why the getValue
    // call in the second pass finds a key for each row.
    val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
    // First pass collects the relation keys, the second pass builds the rows.
    while (_stmt.step()) {
      val _tmpKey: String?
      if (_stmt.isNull(_columnIndexOfCommodityId)) {
        _tmpKey = null
      } else {
        _tmpKey = _stmt.getText(_columnIndexOfCommodityId)
      }
      if (_tmpKey != null) {
        // Duplicate commodity ids collapse into one key. If "c1" appears on three rows, the map
        // holds one entry, and all three results share the same commodity value.
        _collectionCommodity.put(_tmpKey, null)
      }
      val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
      if (!_collectionPictures.containsKey(_tmpKey_1)) {
        _collectionPictures.put(_tmpKey_1, ArrayList<PictureEntity>())
      }
    }
    // Reset rewinds the result set, and SQLite keeps the existing bindings, so the second walk
    // sees the same rows without rebinding parameter 1.
    _stmt.reset()
    // The related data must be loaded between the two walks, because the second walk only reads
    // these maps and never queries.
    dao.fetchCommodities(_connection, _collectionCommodity)
    dao.fetchPictures(_connection, _collectionPictures)
    val _result: MutableList<PackageWithDetails> = mutableListOf()
    while (_stmt.step()) {
      val _item: PackageWithDetails
      val _tmpId: Uuid
      val _tmp_1: String?
      if (_stmt.isNull(_columnIndexOfId)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getText(_columnIndexOfId)
      }
      // A NULL id column, or text the converter turns into null, throws IllegalStateException and
      // aborts the whole fetch. The finally block still closes the statement.
      val _tmp_2: Uuid? = dao.converters.stringToUuid(_tmp_1)
      if (_tmp_2 == null) {
        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      } else {
        _tmpId = _tmp_2
      }
      val _tmpAccountId: AccountId
      val _tmp_3: String?
      if (_stmt.isNull(_columnIndexOfAccountId)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
      }
      val _tmp_4: Uuid? = dao.converters.stringToUuid(_tmp_3)
      if (_tmp_4 == null) {
        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      } else {
        _tmpAccountId = AccountId(_tmp_4)
      }
      // A NULL commodity_id yields a null commodity, but non-null text that fails to convert
      // throws instead of becoming null.
      val _tmpCommodityId: CommodityId?
      if (_stmt.isNull(_columnIndexOfCommodityId)) {
        _tmpCommodityId = null
      } else {
        val _tmp_5: Uuid? = dao.converters.stringToUuid(_stmt.getText(_columnIndexOfCommodityId))
        if (_tmp_5 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpCommodityId = CommodityId(_tmp_5)
        }
      }
      // unit_of_measure is read with no null check and decoded by the dao, so this column is
      // treated as always present.
      val _tmpUnitOfMeasure: UnitOfMeasure = dao.stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
      val _tmp_6: Long?
      if (_stmt.isNull(_columnIndexOfGross)) {
        _tmp_6 = null
      } else {
        _tmp_6 = _stmt.getLong(_columnIndexOfGross)
      }
      // Gross and tare pass a nullable Long to the converter, so a NULL column and a converter
      // returning null both leave the weight null without throwing.
      val _tmpGross: Weight? = dao.converters.longToWeight(_tmp_6)
      val _tmp_7: Long?
      if (_stmt.isNull(_columnIndexOfTare)) {
        _tmp_7 = null
      } else {
        _tmp_7 = _stmt.getLong(_columnIndexOfTare)
      }
      val _tmpTare: Weight? = dao.converters.longToWeight(_tmp_7)
      val _tmpNotes: String?
      if (_stmt.isNull(_columnIndexOfNotes)) {
        _tmpNotes = null
      } else {
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
      }
      val _tmpPackageType: PackageType?
      if (_stmt.isNull(_columnIndexOfPackageType)) {
        _tmpPackageType = null
      } else {
        // package_type may be NULL, and only non-null text goes through the dao's decoder.
        _tmpPackageType = dao.stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
      }
      val _tmpCreatedAt: Instant
      val _tmp_8: String?
      if (_stmt.isNull(_columnIndexOfCreatedAt)) {
        _tmp_8 = null
      } else {
        _tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
      }
      // created_at is mandatory, and a NULL column or unparseable result throws like the id
      // columns do.
      val _tmp_9: Instant? = dao.converters.stringToInstant(_tmp_8)
      if (_tmp_9 == null) {
        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      } else {
        _tmpCreatedAt = _tmp_9
      }
      val _tmpCreatedBy: UserId
      val _tmp_10: String?
      if (_stmt.isNull(_columnIndexOfCreatedBy)) {
        _tmp_10 = null
      } else {
        _tmp_10 = _stmt.getText(_columnIndexOfCreatedBy)
      }
      val _tmp_11: Uuid? = dao.converters.stringToUuid(_tmp_10)
      if (_tmp_11 == null) {
        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      } else {
        _tmpCreatedBy = UserId(_tmp_11)
      }
      // Reconciliation and shipment ids follow the commodity id rule. A NULL column gives null,
      // while non-null text that fails to convert throws.
      val _tmpReconciliationId: ReconciliationId?
      if (_stmt.isNull(_columnIndexOfReconciliationId)) {
        _tmpReconciliationId = null
      } else {
        val _tmp_12: Uuid? = dao.converters.stringToUuid(_stmt.getText(_columnIndexOfReconciliationId))
        if (_tmp_12 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpReconciliationId = ReconciliationId(_tmp_12)
        }
      }
      val _tmpShipmentId: ShipmentId?
      if (_stmt.isNull(_columnIndexOfShipmentId)) {
        _tmpShipmentId = null
      } else {
        val _tmp_13: Uuid? = dao.converters.stringToUuid(_stmt.getText(_columnIndexOfShipmentId))
        if (_tmp_13 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpShipmentId = ShipmentId(_tmp_13)
        }
      }
      val _tmpStatus: PackageStatus
      val _tmp_14: String?
      if (_stmt.isNull(_columnIndexOfStatus)) {
        _tmp_14 = null
      } else {
        _tmp_14 = _stmt.getText(_columnIndexOfStatus)
      }
      // Status is mandatory, and a null from the converter throws IllegalStateException naming
      // PackageStatus.
      val _tmp_15: PackageStatus? = dao.converters.stringToPackageStatus(_tmp_14)
      if (_tmp_15 == null) {
        error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
      } else {
        _tmpStatus = _tmp_15
      }
      val _tmpPackageEntity: PackageEntity = PackageEntity(id = PackageId(_tmpId),
          accountId = _tmpAccountId, commodityId = _tmpCommodityId, unitOfMeasure = _tmpUnitOfMeasure,
          gross = _tmpGross, tare = _tmpTare, notes = _tmpNotes, packageType = _tmpPackageType,
          createdAt = _tmpCreatedAt, createdBy = _tmpCreatedBy, reconciliationId =
              _tmpReconciliationId, shipmentId = _tmpShipmentId, status = _tmpStatus)
      val _tmpKey_2: String?
      if (_stmt.isNull(_columnIndexOfCommodityId)) {
        _tmpKey_2 = null
      } else {
        _tmpKey_2 = _stmt.getText(_columnIndexOfCommodityId)
      }
      // The lookup uses the same raw commodity_id text as the first pass. A NULL column skips the
      // map and leaves the commodity null.
      val _tmpCommodityEntity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
      val _tmpPicturesCollection: MutableList<PictureEntity>
      val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
      // getValue throws NoSuchElementException for a missing key. The returned list is the map's
      // own instance, so rows sharing an id share one pictures list.
      _tmpPicturesCollection = _collectionPictures.getValue(_tmpKey_3)
      _item = PackageWithDetails(`package` = _tmpPackageEntity,
          commodity = _tmpCommodityEntity, pictures = _tmpPicturesCollection)
      _result.add(_item)
    }
    // The results keep the statement's row order, with one item per row, including repeated
    // package ids.
    return _result
  } finally {
    _stmt.close()
  }
}
