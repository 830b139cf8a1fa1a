/*
 * Loads a single package row by id together with its related commodity and picture rows.
 * runOnConnection binds the id and steps through every result row once to collect commodity ids
 * and package ids as map keys. It then resets the statement, lets the dao's fetchCommodities and
 * fetchPictures fill those maps over the same connection, and steps again to build a
 * PackageWithDetails from the first row. The two maps are the only state passed between the
 * passes, so the second pass can only find what the first pass keyed. Ids, timestamps and enums go
 * through the dao's converters and string helpers.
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
 * Holds the SQL text, the dao whose converters and fetch helpers are used, and the package id to
 * look up; each runOnConnection call prepares and closes its own statement.
 */
class PackageByIdQuery(
    private val query: String,
    private val dao: PackageDaoImpl,
    private val id: Uuid,
) {
    suspend fun runOnConnection(connection: SQLiteConnection): PackageWithDetails? {
        // Runs the query for one package id and returns it with its commodity and pictures, or
        // null when no row matches. The statement is always closed in the finally block, including
        // when a required column turns out null.
        val _stmt: SQLiteStatement = connection.prepare(query)
        try {
            val _argIndex = 1
            // PackageId wraps the Uuid before conversion to text; a null converter result binds
            // SQL NULL as the single parameter at index 1.
            val _value: String? = dao.converters.modelIdToString(PackageId(id))
            if (_value == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _value)
            }
            // Column positions are resolved by name once, before any step, and reused in both
            // passes; getColumnIndexOrThrow fails here if the query's result lacks one of these
            // names, before any row is read.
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
            // Commodity keys start mapped to null and are filled by fetchCommodities; a key with
            // no matching commodity row stays null, so the result's commodity can be null even
            // when commodity_id is set.
            val _relationCommodities: LinkedHashMap<String, CommodityEntity?> = LinkedHashMap<String, CommodityEntity?>()
            // Each package id starts with an empty list, so getValue below never throws and a
            // package with no pictures gets an empty list, not null.
            val _collectionPictures: LinkedHashMap<String, MutableList<PictureEntity>> = LinkedHashMap<String, MutableList<PictureEntity>>()
            // First pass collects the keys of the related rows, which are then loaded before the row is read again
            while (_stmt.step()) {
                val _tmpKey: String?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _stmt.getText(_columnIndexOfCommodityId)
                }
                // A null commodity_id adds no key, so no lookup is made for packages without a
                // commodity.
                if (_tmpKey != null) {
                    // The value is a null placeholder, so a commodity id seen on several rows only
                    // rewrites the same key and is fetched once.
                    _relationCommodities.put(_tmpKey, null)
                }
                // The id column is read with getText and no null check, and the text is used
                // directly as the picture map key.
                val _tmpKey_1 = _stmt.getText(_columnIndexOfId)
                // Duplicate ids keep the first list rather than replacing it, which would drop
                // pictures already collected under that key.
                if (!_collectionPictures.containsKey(_tmpKey_1)) {
                    // This ArrayList is the mutable list fetchPictures fills, and the same
                    // instance is later handed to PackageWithDetails as its picture list.
                    _collectionPictures.put(_tmpKey_1, ArrayList())
                }
            }
            // Must run before the fetch calls reuse the connection and before the second step,
            // which otherwise would see no rows.
            _stmt.reset()
            // Fills the placeholder values; for example, if the first pass saw commodity_id C, the
            // map starts as {C: null} and afterwards holds C's entity when a matching commodity
            // row exists.
            dao.fetchCommodities(connection, _relationCommodities)
            // Fills the lists keyed by package id; it must follow the first pass so that every id
            // in the result set already has an entry.
            dao.fetchPictures(connection, _collectionPictures)
            val _tmpResult: PackageWithDetails?
            if (_stmt.step()) {
                val _tmpId: Uuid
                val _tmpText: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmpText = null
                } else {
                    _tmpText = _stmt.getText(_columnIndexOfId)
                }
                // stringToUuid receives null for a NULL id column, and a null result from it leads
                // to the error branch below.
                val _tmp: Uuid? = dao.converters.stringToUuid(_tmpText)
                if (_tmp == null) {
                    // Non-null fields that are null in the row, or that the converter cannot turn
                    // into a value, fail the whole read with IllegalStateException instead of
                    // returning a partial package.
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpId = _tmp
                }
                val _tmp_1: PackageId = PackageId(_tmpId)
                val _tmpAccountId: Uuid
                val _tmpText_1: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpText_1 = null
                } else {
                    _tmpText_1 = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_2: Uuid? = dao.converters.stringToUuid(_tmpText_1)
                if (_tmp_2 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpAccountId = _tmp_2
                }
                val _tmp_3: AccountId = AccountId(_tmpAccountId)
                // Optional references (commodity, reconciliation, shipment) become null when their
                // column is NULL, but a present value that stringToUuid cannot convert still
                // raises an error rather than falling back to null.
                val _tmpCommodityId: CommodityId?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpCommodityId = null
                } else {
                    val _tmp_4: Uuid
                    val _tmpText_2: String?
                    if (_stmt.isNull(_columnIndexOfCommodityId)) {
                        _tmpText_2 = null
                    } else {
                        _tmpText_2 = _stmt.getText(_columnIndexOfCommodityId)
                    }
                    val _tmp_5: Uuid? = dao.converters.stringToUuid(_tmpText_2)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmp_4 = _tmp_5
                    }
                    _tmpCommodityId = CommodityId(_tmp_4)
                }
                // unit_of_measure is read without a null check, so the text is passed straight to
                // stringToUnitOfMeasure.
                val _tmpUnitOfMeasure: UnitOfMeasure = dao.stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                val _tmpLong: Long?
                if (_stmt.isNull(_columnIndexOfGross)) {
                    _tmpLong = null
                } else {
                    _tmpLong = _stmt.getLong(_columnIndexOfGross)
                }
                // Gross and tare stay null when their columns are NULL; otherwise the stored Long
                // goes through longToWeight.
                val _tmpGross: Weight? = dao.converters.longToWeight(_tmpLong)
                val _tmpLong_1: Long?
                if (_stmt.isNull(_columnIndexOfTare)) {
                    _tmpLong_1 = null
                } else {
                    _tmpLong_1 = _stmt.getLong(_columnIndexOfTare)
                }
                val _tmpTare: Weight? = dao.converters.longToWeight(_tmpLong_1)
                val _tmpNotes: String?
                if (_stmt.isNull(_columnIndexOfNotes)) {
                    _tmpNotes = null
                } else {
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                }
                // package_type is nullable: NULL gives a null PackageType, otherwise the text goes
                // to stringToPackageType.
                val _tmpPackageType: PackageType?
                if (_stmt.isNull(_columnIndexOfPackageType)) {
                    _tmpPackageType = null
                } else {
                    _tmpPackageType = dao.stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                }
                val _tmpText_3: String?
                if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                    _tmpText_3 = null
                } else {
                    _tmpText_3 = _stmt.getText(_columnIndexOfCreatedAt)
                }
                // created_at is required, so both a NULL column and text that stringToInstant
                // turns into null end in IllegalStateException.
                val _tmpCreatedAt: Instant
                val _tmp_6: Instant? = dao.converters.stringToInstant(_tmpText_3)
                if (_tmp_6 == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                } else {
                    _tmpCreatedAt = _tmp_6
                }
                val _tmpCreatedBy: UserId
                val _tmpText_4: String?
                if (_stmt.isNull(_columnIndexOfCreatedBy)) {
                    _tmpText_4 = null
                } else {
                    _tmpText_4 = _stmt.getText(_columnIndexOfCreatedBy)
                }
                val _tmpCreatedByUuid: Uuid
                val _tmp_7: Uuid? = dao.converters.stringToUuid(_tmpText_4)
                if (_tmp_7 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpCreatedByUuid = _tmp_7
                }
                // created_by is required like id and account_id and is wrapped as a UserId once
                // converted.
                _tmpCreatedBy = UserId(_tmpCreatedByUuid)
                val _tmpReconciliationId: ReconciliationId?
                if (_stmt.isNull(_columnIndexOfReconciliationId)) {
                    _tmpReconciliationId = null
                } else {
                    val _tmp_8: Uuid
                    val _tmpText_5: String?
                    if (_stmt.isNull(_columnIndexOfReconciliationId)) {
                        _tmpText_5 = null
                    } else {
                        _tmpText_5 = _stmt.getText(_columnIndexOfReconciliationId)
                    }
                    val _tmp_9: Uuid? = dao.converters.stringToUuid(_tmpText_5)
                    if (_tmp_9 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmp_8 = _tmp_9
                    }
                    _tmpReconciliationId = ReconciliationId(_tmp_8)
                }
                val _tmpShipmentId: ShipmentId?
                if (_stmt.isNull(_columnIndexOfShipmentId)) {
                    _tmpShipmentId = null
                } else {
                    val _tmp_10: Uuid
                    val _tmpText_6: String?
                    if (_stmt.isNull(_columnIndexOfShipmentId)) {
                        _tmpText_6 = null
                    } else {
                        _tmpText_6 = _stmt.getText(_columnIndexOfShipmentId)
                    }
                    val _tmp_11: Uuid? = dao.converters.stringToUuid(_tmpText_6)
                    if (_tmp_11 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmp_10 = _tmp_11
                    }
                    _tmpShipmentId = ShipmentId(_tmp_10)
                }
                val _tmpStatus: PackageStatus
                val _tmpText_7: String?
                if (_stmt.isNull(_columnIndexOfStatus)) {
                    _tmpText_7 = null
                } else {
                    _tmpText_7 = _stmt.getText(_columnIndexOfStatus)
                }
                // Status is required in the same way, through stringToPackageStatus.
                val _tmp_12: PackageStatus? = dao.converters.stringToPackageStatus(_tmpText_7)
                if (_tmp_12 == null) {
                    error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                } else {
                    _tmpStatus = _tmp_12
                }
                // Arguments are positional, so their order must match the PackageEntity
                // constructor's parameter order; reordering either side would put values into the
                // wrong fields.
                val _tmpPackage: PackageEntity = PackageEntity(_tmp_1, _tmp_3, _tmpCommodityId, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes, _tmpPackageType, _tmpCreatedAt, _tmpCreatedBy, _tmpReconciliationId, _tmpShipmentId, _tmpStatus)
                val _tmpCommodity: CommodityEntity?
                val _tmpKey_2: String?
                if (_stmt.isNull(_columnIndexOfCommodityId)) {
                    _tmpKey_2 = null
                } else {
                    _tmpKey_2 = _stmt.getText(_columnIndexOfCommodityId)
                }
                if (_tmpKey_2 != null) {
                    // The commodity key is read again from the current row rather than kept from
                    // the first pass, so the lookup matches this row's commodity_id.
                    _tmpCommodity = _relationCommodities.get(_tmpKey_2)
                } else {
                    _tmpCommodity = null
                }
                val _tmpKey_3: String
                val _collectionpictures: List<PictureEntity>
                _tmpKey_3 = _stmt.getText(_columnIndexOfId)
                // getValue is safe here because the first pass put an entry for every id in the
                // result set.
                _collectionpictures = _collectionPictures.getValue(_tmpKey_3)
                _tmpResult = PackageWithDetails(_tmpPackage, _tmpCommodity, _collectionpictures)
            } else {
                // No row on the second step means no package with this id; the fetch calls above
                // then ran on empty maps.
                _tmpResult = null
            }
            return _tmpResult
        } finally {
            // Closing here also covers the error calls above and exceptions from the fetch
            // helpers, since they all run inside the try block.
            _stmt.close()
        }
    }
}
