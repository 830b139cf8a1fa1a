/*
 * Loads the packages matching one commodity id, each paired with its commodity and its pictures,
 * by stepping through one prepared statement twice. runQuery binds the id and resolves every
 * column index once. It then walks the rows to gather the distinct commodity ids and package ids
 * into two maps. After rewinding the statement, it hands those maps to the dao's fetchCommodities
 * and fetchPictures. It then steps through the rows again, converting each column with the dao's
 * converters into a PackageEntity and joining it with the map entries. The statement is closed in
 * every outcome, while the connection stays open for the caller.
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
 * Holds the query text, the dao whose converters and fetch helpers the conversion uses, and the
 * commodity id to bind. Each call to runQuery prepares and closes its own statement, so no
 * statement state carries over between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
internal class PackageListLambda(
    private val query: String,
    private val dao: PackageDaoImpl,
    private val commodityId: Uuid
) {
    /**
     * Returns packages in the order the query yields its rows. An empty result gives an empty
     * list, though both fetch helpers are still called, with empty maps.
     */
    suspend fun runQuery(connection: SQLiteConnection): List<PackageWithDetails> {
        val _stmt: SQLiteStatement = connection.prepare(this.query)
        try {
            // Only parameter 1 is bound, so the query's first placeholder receives the commodity
            // id string. A null string from modelIdToString binds SQL NULL instead.
            var _argIndex: Int = 1
            val _tmpToString: String? =
                this@PackageListLambda.dao.converters.modelIdToString(CommodityId(this.commodityId))
            if (_tmpToString == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmpToString)
            }
            // Indexes are looked up by name once and reused in both passes. If the query omits any
            // of these columns, getColumnIndexOrThrow fails before any row is read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
            val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
            val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
            val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
            val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
            val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
            val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
            val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
            val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
            val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
            // Both maps are keyed by the raw text of commodity_id and id. Commodity entries start
            // as null placeholders and picture lists start empty. The second pass reads whatever
            // the fetch helpers leave under those keys.
            val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf<String, CommodityEntity?>()
            val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> =
                mutableMapOf<String, MutableList<PictureEntity>>()
            // First pass collects relation keys so related rows can be fetched in bulk.
            while (_stmt.step()) {
                val _tmpKey: String?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _stmt.getText(_columnIndexOfCommodityId)
                }
                // Rows without a commodity add no key, and repeated ids collapse into one entry.
                // For example, rows with commodity A, A and none leave the single key A.
                if (_tmpKey != null) {
                    _collectionCommodity.put(_tmpKey, null)
                }
                val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                // The containsKey check keeps an existing list, so a package id appearing on two
                // rows maps to one list.
                if (!_collectionPictures.containsKey(_tmpKey_1)) {
                    _collectionPictures.put(_tmpKey_1, mutableListOf<PictureEntity>())
                }
            }
            // Rewinds the statement so the second loop sees the same rows from the start. The
            // bound commodity id stays in place because reset does not clear bindings.
            _stmt.reset()
            // Both fetches run between the passes on the same connection, so the second pass reads
            // maps already passed through the dao.
            this@PackageListLambda.dao.fetchCommodities(connection,_collectionCommodity)
            this@PackageListLambda.dao.fetchPictures(connection,_collectionPictures)
            val _result: MutableList<PackageWithDetails> = mutableListOf<PackageWithDetails>()
            while (_stmt.step()) {
                val _item: PackageWithDetails
                val _tmpIdString: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmpIdString = null
                } else {
                    _tmpIdString = _stmt.getText(_columnIndexOfId)
                }
                // The id, account_id, created_at, created_by and status columns are mandatory. A
                // NULL column, or text the converter turns into null, raises IllegalStateException
                // through error. That aborts the whole list, while the finally block still closes
                // the statement.
                val _tmp: Uuid? = this@PackageListLambda.dao.converters.stringToUuid(_tmpIdString)
                if (_tmp == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                val _tmpId: PackageId = PackageId(_tmp)
                val _tmpAccountIdString: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountIdString = null
                } else {
                    _tmpAccountIdString = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_1: Uuid? =
                    this@PackageListLambda.dao.converters.stringToUuid(_tmpAccountIdString)
                if (_tmp_1 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                val _tmpAccountId: AccountId = AccountId(_tmp_1)
                // An optional id stays null when its column is NULL. A non-NULL value that fails
                // to convert still raises an error, just like the mandatory ids. The same holds
                // for reconciliation_id and shipment_id below.
                val _tmpCommodityId: CommodityId?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpCommodityId = null
                } else {
                    val _tmpCommodityIdString: String?
                    if (_stmt.isNull(_columnIndexOfCommodityId)) {
                        _tmpCommodityIdString = null
                    } else {
                        _tmpCommodityIdString = _stmt.getText(_columnIndexOfCommodityId)
                    }
                    val _tmp_2: Uuid? =
                        this@PackageListLambda.dao.converters.stringToUuid(_tmpCommodityIdString)
                    if (_tmp_2 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmpCommodityId = CommodityId(_tmp_2)
                }
                // unit_of_measure is read with getText and no null check, so the query has to
                // return text in this column for every row.
                val _tmpUnitOfMeasure: UnitOfMeasure =
                    this@PackageListLambda.dao.stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                val _tmpGross: Long?
                if (_stmt.isNull(_columnIndexOfGross)) {
                    _tmpGross = null
                } else {
                    _tmpGross = _stmt.getLong(_columnIndexOfGross)
                }
                // Gross and tare pass a possibly null Long straight to longToWeight, so the
                // converter decides what a NULL weight becomes.
                val _tmpGross_1: Weight? = dao.converters.longToWeight(_tmpGross)
                val _tmpTare: Long?
                if (_stmt.isNull(_columnIndexOfTare)) {
                    _tmpTare = null
                } else {
                    _tmpTare = _stmt.getLong(_columnIndexOfTare)
                }
                val _tmpTare_1: Weight? = dao.converters.longToWeight(_tmpTare)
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
                    // For a NULL package_type the dao's parser is never called and the type stays
                    // null.
                    _tmpPackageType = this@PackageListLambda.dao.stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                }
                val _tmpCreatedAtString: String?
                if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                    _tmpCreatedAtString = null
                } else {
                    _tmpCreatedAtString = _stmt.getText(_columnIndexOfCreatedAt)
                }
                val _tmpCreatedAt: Instant? = dao.converters.stringToInstant(_tmpCreatedAtString)
                if (_tmpCreatedAt == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                }
                val _tmpCreatedByString: String?
                if (_stmt.isNull(_columnIndexOfCreatedBy)) {
                    _tmpCreatedByString = null
                } else {
                    _tmpCreatedByString = _stmt.getText(_columnIndexOfCreatedBy)
                }
                val _tmp_3: Uuid? = dao.converters.stringToUuid(_tmpCreatedByString)
                if (_tmp_3 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                val _tmpCreatedBy: UserId = UserId(_tmp_3)
                val _tmpReconciliationId: ReconciliationId?
                if (_stmt.isNull(_columnIndexOfReconciliationId)) {
                    _tmpReconciliationId = null
                } else {
                    val _tmpReconciliationIdString: String?
                    if (_stmt.isNull(_columnIndexOfReconciliationId)) {
                        _tmpReconciliationIdString = null
                    } else {
                        _tmpReconciliationIdString = _stmt.getText(_columnIndexOfReconciliationId)
                    }
                    val _tmp_4: Uuid? =
                        this@PackageListLambda.dao.converters.stringToUuid(_tmpReconciliationIdString)
                    if (_tmp_4 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmpReconciliationId = ReconciliationId(_tmp_4)
                }
                val _tmpShipmentId: ShipmentId?
                if (_stmt.isNull(_columnIndexOfShipmentId)) {
                    _tmpShipmentId = null
                } else {
                    val _tmpShipmentIdString: String?
                    if (_stmt.isNull(_columnIndexOfShipmentId)) {
                        _tmpShipmentIdString = null
                    } else {
                        _tmpShipmentIdString = _stmt.getText(_columnIndexOfShipmentId)
                    }
                    val _tmp_5: Uuid? = dao.converters.stringToUuid(_tmpShipmentIdString)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmpShipmentId = ShipmentId(_tmp_5)
                }
                val _tmpStatusString: String?
                if (_stmt.isNull(_columnIndexOfStatus)) {
                    _tmpStatusString = null
                } else {
                    _tmpStatusString = _stmt.getText(_columnIndexOfStatus)
                }
                val _tmpStatus: PackageStatus? = this@PackageListLambda.dao.converters.stringToPackageStatus(_tmpStatusString)
                if (_tmpStatus == null) {
                    error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                }
                // parentId is read by the dao from the statement's current position. It must
                // therefore run while the statement is still on this row, before the next step.
                val _tmpPackageEntity: PackageEntity =
                    PackageEntity(
                        id = _tmpId,
                        accountId = _tmpAccountId,
                        commodityId = _tmpCommodityId,
                        unitOfMeasure = _tmpUnitOfMeasure,
                        gross = _tmpGross_1,
                        tare = _tmpTare_1,
                        notes = _tmpNotes,
                        packageType = _tmpPackageType,
                        createdAt = _tmpCreatedAt,
                        createdBy = _tmpCreatedBy,
                        reconciliationId = _tmpReconciliationId,
                        shipmentId = _tmpShipmentId,
                        status = _tmpStatus,
                        parentId = this@PackageListLambda.dao.readParentId(_stmt),
                    )
                // The commodity key is read again from the row. Packages with the same commodity
                // get the same value from the map, and a null key yields no commodity.
                val _tmpKey_2: String?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpKey_2 = null
                } else {
                    _tmpKey_2 = _stmt.getText(_columnIndexOfCommodityId)
                }
                val _tmpCommodity: CommodityEntity?
                if (_tmpKey_2 != null) {
                    _tmpCommodity = _collectionCommodity.get(_tmpKey_2)
                } else {
                    _tmpCommodity = null
                }
                val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                // getValue throws NoSuchElementException when the key is missing. The first pass
                // added a list for each package id, so each row finds one unless fetchPictures
                // removed that key.
                val _tmpPictures: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                // The picture list handed over is the map's own mutable list, not a copy. Rows
                // sharing a package id therefore share it.
                _item = PackageWithDetails(_tmpPackageEntity, _tmpCommodity, _tmpPictures)
                _result.add(_item)
            }
            return _result
        } finally {
            // The finally block releases the statement whether every row converts or a conversion
            // error escapes midway through a pass.
            _stmt.close()
        }
    }
}
