/*
 * Loads one account's packages from a prepared SQLite query and returns each package with its
 * optional commodity and its list of pictures. The statement is stepped twice. The first pass
 * collects commodity ids and package ids as map keys. `dao.fetchCommodities` and
 * `dao.fetchPictures` then fill those maps over the same connection. After a reset, the second
 * pass builds each `PackageEntity` and attaches the related rows by key. Required columns that
 * convert to null raise an error, and the statement is closed whether the load returns or throws.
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

/**
 * Runs the given package query for one account, then attaches each package's
 * commodity and its related list before building the results.
 */
internal class PackageQueryLoader(
  private val query: String,
  private val dao: PackageDaoImpl,
  private val accountId: Uuid,
) {
  /**
   * Works in three stages on one prepared statement: bind the account, gather relation keys, then
   * build results. The caller supplies the connection and the maps never leave this call.
   */
  public suspend operator fun invoke(_connection: SQLiteConnection): List<PackageWithDetails> {
    val _stmt: SQLiteStatement = _connection.prepare(query)
    try {
      // The query takes exactly one parameter; SQLite numbers parameters from 1, so index 1 is the
      // account id.
      val _argIndex: Int = 1
      // The account id is bound as text produced by `dao.converters`; if that conversion yields
      // null, `NULL` is bound instead.
      val _tmp: String? = with(dao.converters) {
        modelIdToString(AccountId(accountId))
      }
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }

      // Column indices are resolved once, before any step, and `getColumnIndexOrThrow` throws if
      // the query's result set lacks one of these names.
      val _idColIndexPkg: Int = getColumnIndexOrThrow(_stmt, "id")
      val _accountIdColIndex: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _commodityIdColIndex: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
      val _unitOfMeasureColIndex: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
      val _grossColIndex: Int = getColumnIndexOrThrow(_stmt, "gross")
      val _tareColIndex: Int = getColumnIndexOrThrow(_stmt, "tare")
      val _notesColIndex: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _packageTypeColIndex: Int = getColumnIndexOrThrow(_stmt, "package_type")
      val _createdAtColIndex: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _createdByColIndex: Int = getColumnIndexOrThrow(_stmt, "created_by")
      val _reconciliationIdColIndex: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
      val _shipmentIdColIndex: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
      val _statusColIndex: Int = getColumnIndexOrThrow(_stmt, "status")

      // First pass collects the relation keys so related rows can be fetched in bulk.
      val _commodityMap: MutableMap<String, CommodityEntity?> = mutableMapOf<String, CommodityEntity?>()
      // Every package id gets an empty list up front, so a package with no pictures still maps to
      // an empty list rather than to no entry.
      val _pictureMap: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf<String, MutableList<PictureEntity>>()
      while (_stmt.step()) {
        val _tmpKey: String?
        if (_stmt.isNull(_commodityIdColIndex)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getText(_commodityIdColIndex)
        }
        if (_tmpKey != null) {
          // The null value is a placeholder for each distinct commodity id; the second pass reads
          // whatever `fetchCommodities` leaves under the key.
          _commodityMap.put(_tmpKey, null)
        }
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_idColIndexPkg)
        // A repeated package id keeps its first list, so duplicates share one entry.
        if (!_pictureMap.containsKey(_tmpKey_1)) {
          _pictureMap.put(_tmpKey_1, mutableListOf<PictureEntity>())
        }
      }
      // Reset rewinds the statement to its first row; SQLite keeps parameter bindings across a
      // reset, so the account id need not be bound again.
      _stmt.reset()
      // Both fetches run on the same connection before the second pass, filling the maps in place.
      dao.fetchCommodities(_connection, _commodityMap)
      dao.fetchPictures(_connection, _pictureMap)

      val _result: MutableList<PackageWithDetails> = mutableListOf<PackageWithDetails>()
      while (_stmt.step()) {
        val _item: PackageWithDetails
        val _tmpId: PackageId
        val _tmp_1: Uuid?
        val _tmp_2: String?
        if (_stmt.isNull(_idColIndexPkg)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_idColIndexPkg)
        }
        _tmp_1 = with(dao.converters) {
          stringToUuid(_tmp_2)
        }
        if (_tmp_1 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpId = PackageId(_tmp_1)
        }
        val _tmpAccountId: AccountId
        val _tmp_3: Uuid?
        val _tmp_4: String?
        if (_stmt.isNull(_accountIdColIndex)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getText(_accountIdColIndex)
        }
        _tmp_3 = with(dao.converters) {
          stringToUuid(_tmp_4)
        }
        if (_tmp_3 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpAccountId = AccountId(_tmp_3)
        }
        // Commodity id is optional. A `NULL` column gives a null id, but non-null text that
        // converts to a null `Uuid` still throws.
        val _tmpCommodityId: CommodityId?
        val _tmp_5: CommodityId?
        if (_stmt.isNull(_commodityIdColIndex)) {
          _tmp_5 = null
        } else {
          val _tmp_6: String?
          if (_stmt.isNull(_commodityIdColIndex)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_commodityIdColIndex)
          }
          val _tmp_7: Uuid?
          _tmp_7 = with(dao.converters) {
            stringToUuid(_tmp_6)
          }
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_5 = CommodityId(_tmp_7)
          }
        }
        _tmpCommodityId = _tmp_5
        val _tmpUnitOfMeasure: UnitOfMeasure
        val _tmp_8: String
        // Unit of measure is read without a null check and converted by a `dao` member rather than
        // by `dao.converters`.
        _tmp_8 = _stmt.getText(_unitOfMeasureColIndex)
        _tmpUnitOfMeasure = with(dao) {
          stringToUnitOfMeasure(_tmp_8)
        }
        val _tmpGross: Weight?
        val _tmp_9: Long?
        if (_stmt.isNull(_grossColIndex)) {
          _tmp_9 = null
        } else {
          _tmp_9 = _stmt.getLong(_grossColIndex)
        }
        _tmpGross = with(dao.converters) {
          longToWeight(_tmp_9)
        }
        val _tmpTare: Weight?
        val _tmp_10: Long?
        if (_stmt.isNull(_tareColIndex)) {
          _tmp_10 = null
        } else {
          _tmp_10 = _stmt.getLong(_tareColIndex)
        }
        _tmpTare = with(dao.converters) {
          longToWeight(_tmp_10)
        }
        val _tmpNotes: String?
        if (_stmt.isNull(_notesColIndex)) {
          _tmpNotes = null
        } else {
          _tmpNotes = _stmt.getText(_notesColIndex)
        }
        val _tmpPackageType: PackageType?
        val _tmp_11: String?
        if (_stmt.isNull(_packageTypeColIndex)) {
          _tmp_11 = null
        } else {
          _tmp_11 = _stmt.getText(_packageTypeColIndex)
        }
        // The package type is only converted when the column holds text; a `NULL` column leaves
        // the type null without calling `stringToPackageType`.
        _tmpPackageType = with(dao) {
          _tmp_11?.let { stringToPackageType(it) }
        }
        val _tmpCreatedAt: Instant
        val _tmp_12: String?
        if (_stmt.isNull(_createdAtColIndex)) {
          _tmp_12 = null
        } else {
          _tmp_12 = _stmt.getText(_createdAtColIndex)
        }
        val _tmp_13: Instant?
        _tmp_13 = with(dao.converters) {
          stringToInstant(_tmp_12)
        }
        if (_tmp_13 == null) {
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        } else {
          _tmpCreatedAt = _tmp_13
        }
        val _tmpCreatedBy: UserId
        val _tmp_14: Uuid?
        val _tmp_15: String?
        if (_stmt.isNull(_createdByColIndex)) {
          _tmp_15 = null
        } else {
          _tmp_15 = _stmt.getText(_createdByColIndex)
        }
        _tmp_14 = with(dao.converters) {
          stringToUuid(_tmp_15)
        }
        if (_tmp_14 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpCreatedBy = UserId(_tmp_14)
        }
        // Reconciliation and shipment ids follow the same rule as commodity id: `NULL` is allowed,
        // unconvertible text is not.
        val _tmpReconciliationId: ReconciliationId?
        val _tmp_16: ReconciliationId?
        if (_stmt.isNull(_reconciliationIdColIndex)) {
          _tmp_16 = null
        } else {
          val _tmp_17: String?
          if (_stmt.isNull(_reconciliationIdColIndex)) {
            _tmp_17 = null
          } else {
            _tmp_17 = _stmt.getText(_reconciliationIdColIndex)
          }
          val _tmp_18: Uuid?
          _tmp_18 = with(dao.converters) {
            stringToUuid(_tmp_17)
          }
          if (_tmp_18 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_16 = ReconciliationId(_tmp_18)
          }
        }
        _tmpReconciliationId = _tmp_16
        val _tmpShipmentId: ShipmentId?
        val _tmp_19: ShipmentId?
        if (_stmt.isNull(_shipmentIdColIndex)) {
          _tmp_19 = null
        } else {
          val _tmp_20: String?
          if (_stmt.isNull(_shipmentIdColIndex)) {
            _tmp_20 = null
          } else {
            _tmp_20 = _stmt.getText(_shipmentIdColIndex)
          }
          val _tmp_21: Uuid?
          _tmp_21 = with(dao.converters) {
            stringToUuid(_tmp_20)
          }
          if (_tmp_21 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_19 = ShipmentId(_tmp_21)
          }
        }
        _tmpShipmentId = _tmp_19
        val _tmpStatus: PackageStatus
        val _tmp_22: PackageStatus?
        val _tmp_23: String?
        if (_stmt.isNull(_statusColIndex)) {
          _tmp_23 = null
        } else {
          _tmp_23 = _stmt.getText(_statusColIndex)
        }
        // Status is required; `stringToPackageStatus` receives the nullable text and any null
        // result throws.
        _tmp_22 = with(dao.converters) {
          stringToPackageStatus(_tmp_23)
        }
        if (_tmp_22 == null) {
          error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
        } else {
          _tmpStatus = _tmp_22
        }
        val _tmpThisPackage: PackageEntity
        // `readParentId` reads the current row of `_stmt` directly, so it must be called while the
        // statement is still on this row.
        _tmpThisPackage = PackageEntity(_tmpId,_tmpAccountId,_tmpCommodityId,_tmpUnitOfMeasure,_tmpGross,_tmpTare,_tmpNotes,_tmpPackageType,_tmpCreatedAt,_tmpCreatedBy,_tmpReconciliationId,_tmpShipmentId,_tmpStatus,dao.readParentId(_stmt))
        val _tmpCommodity: CommodityEntity?
        val _tmpKey_2: String?
        if (_stmt.isNull(_commodityIdColIndex)) {
          _tmpKey_2 = null
        } else {
          _tmpKey_2 = _stmt.getText(_commodityIdColIndex)
        }
        // A commodity id absent from the map and one whose entry stayed null both give a null
        // commodity here.
        _tmpCommodity = if (_tmpKey_2 != null) {
          _commodityMap.get(_tmpKey_2)
        } else {
          null
        }

        val _tmpPictures: MutableList<PictureEntity>
        val _tmpKey_3: String
        _tmpKey_3 = _stmt.getText(_idColIndexPkg)
        val _tmp_24: MutableList<PictureEntity>?
        _tmp_24 = _pictureMap.getValue(_tmpKey_3)
        _tmpPictures = _tmp_24
        // The pictures list is the same mutable list held in the map, not a copy, so rows sharing
        // a package id share it.
        _item = PackageWithDetails(_tmpThisPackage,_tmpCommodity,_tmpPictures)
        _result.add(_item)
      }
      // Rows keep the order the query produced them in; an empty result gives an empty list.
      return _result
    } finally {
      // Closing in `finally` releases the statement even when a conversion error or a fetch
      // throws.
      _stmt.close()
    }
  }
}
