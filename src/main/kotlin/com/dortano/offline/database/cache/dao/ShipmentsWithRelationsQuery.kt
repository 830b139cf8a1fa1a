/*
 * Runs one SQL query bound to a single buyer id and turns each returned shipment row into a
 * ShipmentWithRelations holding the shipment, its packages, its carrier and its buyer. The
 * statement is stepped twice. The first pass gathers shipment, carrier and buyer keys into three
 * maps. The dao's loadPackages, loadCarriers and loadBuyers then receive those maps on the same
 * connection. The second pass builds the entities and looks their relations up in the maps, so the
 * loaders must run between the passes, and the statement is closed however the method ends.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.ShipmentWithRelations

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

/**
 * Holds the query text, the dao that supplies converters, status mapping and relation loaders, and
 * the buyer id that is bound at argument position 1.
 */
private class ShipmentsWithRelationsQuery(
    private val sql: String,
    private val dao: ShipmentDaoImpl,
    private val buyerId: BuyerId,
) {
    /**
     * Rows are returned in the order the query yields them. An empty result gives an empty list,
     * and the three loaders are still called, with empty maps.
     */
    suspend fun runQuery(connection: SQLiteConnection): List<ShipmentWithRelations> {
        val _converters = dao.converters
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            val _argIndex: Int = 1
            // The buyer id is turned to text by the dao's converters. A null result is bound as
            // SQL NULL, otherwise the text is bound at position 1.
            val _tmp: String? = _converters.modelIdToString(buyerId)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // Column positions are looked up by name once, before any stepping.
            // getColumnIndexOrThrow throws if a column is missing, so a SELECT list that drops or
            // renames any of these nine columns fails here before any row is read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt, "shipping_date")
            val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
            val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt, "carrier_id")
            val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
            val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt, "seal_number")
            // The maps are keyed by the raw text of the id, carrier_id and buyer_id columns, so
            // second-pass lookups must use text read from those same columns.
            val _packageItemsMap: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf()
            val _carriersMap: MutableMap<String, CarrierEntity?> = mutableMapOf()
            val _buyersMap: MutableMap<String, BuyerEntity?> = mutableMapOf()
            // First pass: collect the keys of all related rows
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_columnIndexOfId)
                // The containsKey check keeps an existing list when the same shipment id comes
                // back on more than one row, so those rows later share one package list.
                if (!_packageItemsMap.containsKey(_tmpKey)) {
                    _packageItemsMap[_tmpKey] = mutableListOf()
                }
                // Carrier and buyer keys are stored with a null placeholder, and a map holds each
                // key once. For example, rows A and B that both carry carrier C1 give a single
                // entry for C1. Rows with a NULL carrier or buyer add nothing.
                if (!_stmt.isNull(_columnIndexOfCarrierId)) {
                    _carriersMap[_stmt.getText(_columnIndexOfCarrierId)] = null
                }
                if (!_stmt.isNull(_columnIndexOfBuyerId)) {
                    _buyersMap[_stmt.getText(_columnIndexOfBuyerId)] = null
                }
            }
            // Rewinds the statement so the second loop steps the same rows again from the first.
            // SQLite keeps the bound buyer id across a reset.
            _stmt.reset()
            // The loaders get the maps and the same connection, and the second pass reads whatever
            // values they leave there. A carrier or buyer key still mapped to its null placeholder
            // becomes a null relation.
            dao.loadPackages(_connection
                    = connection, _map = _packageItemsMap)
            dao.loadCarriers(_connection
                    = connection, _map = _carriersMap)
            dao.loadBuyers(_connection
                    = connection, _map = _buyersMap)
            val _result: MutableList<ShipmentWithRelations> = mutableListOf()
            while (_stmt.step()) {
                val _tmpId: ShipmentId
                val _tmp_1: String?
                _tmp_1 = if (_stmt.isNull(_columnIndexOfId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfId)
                }
                // The id is required. If the column is NULL or the converter yields null, error
                // throws IllegalStateException and aborts the whole query; account_id and
                // created_at follow the same rule.
                val _tmp_2: Uuid? = _converters.stringToUuid(_tmp_1)
                if (_tmp_2 != null) {
                    _tmpId = ShipmentId(_tmp_2)
                } else {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                val _tmpAccountId: AccountId
                val _tmp_3: String?
                _tmp_3 = if (_stmt.isNull(_columnIndexOfAccountId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_4: Uuid? = _converters.stringToUuid(_tmp_3)
                if (_tmp_4 != null) {
                    _tmpAccountId = AccountId(_tmp_4)
                } else {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                val _tmpCreatedAt: Instant
                val _tmp_5: String?
                _tmp_5 = if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfCreatedAt)
                }
                val _tmp_6: Instant? = _converters.stringToInstant(_tmp_5)
                if (_tmp_6 != null) {
                    _tmpCreatedAt = _tmp_6
                } else {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                }
                // Shipping and due dates are optional, so whatever the converter returns, null
                // included, is stored as it is.
                val _tmpShippingDate: LocalDate?
                val _tmp_7: String?
                _tmp_7 = if (_stmt.isNull(_columnIndexOfShippingDate)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfShippingDate)
                }
                _tmpShippingDate = _converters.stringToLocalDate(_tmp_7)
                val _tmpDueDate: LocalDate?
                val _tmp_8: String?
                _tmp_8 = if (_stmt.isNull(_columnIndexOfDueDate)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfDueDate)
                }
                _tmpDueDate = _converters.stringToLocalDate(_tmp_8)
                val _tmpCarrierId: CarrierId?
                if (_stmt.isNull(_columnIndexOfCarrierId)) {
                    _tmpCarrierId = null
                } else {
                    val _tmp_9: CarrierId
                    val _tmp_10: String?
                    _tmp_10 = if (_stmt.isNull(_columnIndexOfCarrierId)) {
                        null
                    } else {
                        _stmt.getText(_columnIndexOfCarrierId)
                    }
                    val _tmp_11: Uuid? = _converters.stringToUuid(_tmp_10)
                    if (_tmp_11 != null) {
                        _tmp_9 = CarrierId(_tmp_11)
                    } else {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmpCarrierId = _tmp_9
                }
                val _tmpBuyerId: BuyerId?
                if (_stmt.isNull(_columnIndexOfBuyerId)) {
                    _tmpBuyerId = null
                } else {
                    val _tmp_12: BuyerId
                    val _tmp_13: String?
                    _tmp_13 = if (_stmt.isNull(_columnIndexOfBuyerId)) {
                        null
                    } else {
                        _stmt.getText(_columnIndexOfBuyerId)
                    }
                    val _tmp_14: Uuid? = _converters.stringToUuid(_tmp_13)
                    if (_tmp_14 != null) {
                        _tmp_12 = BuyerId(_tmp_14)
                    } else {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmpBuyerId = _tmp_12
                }
                val _tmpStatus: ShipmentStatus
                val _tmp_15: String
                // status is read without a NULL check and mapped to ShipmentStatus by the dao's
                // toShipmentStatus.
                _tmp_15 = _stmt.getText(_columnIndexOfStatus)
                _tmpStatus = dao.toShipmentStatus(_tmp_15)
                val _tmpSealNumber: String?
                if (_stmt.isNull(_columnIndexOfSealNumber)) {
                    _tmpSealNumber = null
                } else {
                    _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
                }
                val _tmpShipment: ShipmentEntity
                val shipmentEntity: ShipmentEntity = ShipmentEntity(id = _tmpId,
                        accountId = _tmpAccountId, createdAt = _tmpCreatedAt, shippingDate
                        = _tmpShippingDate, dueDate = _tmpDueDate, carrierId = _tmpCarrierId,
                        buyerId = _tmpBuyerId, status = _tmpStatus,
                        sealNumber = _tmpSealNumber)
                _tmpShipment = shipmentEntity
                val _item: ShipmentWithRelations
                val _tmpPackagesCollection: List<PackageWithDetails>
                // getValue throws on an absent key. The first pass put a list under every id text
                // the statement returned, so this finds the list that loadPackages was given.
                _tmpPackagesCollection = _packageItemsMap.getValue(_stmt.getText(_columnIndexOfId))
                var _tmpCarrier: CarrierEntity?
                val _tmpKey_1: String?
                _tmpKey_1 = if (_stmt.isNull(_columnIndexOfCarrierId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfCarrierId)
                }
                _tmpCarrier = if (_tmpKey_1 == null) {
                    null
                } else {
                    _carriersMap[_tmpKey_1]
                }
                var _tmpBuyer: BuyerEntity?
                val _tmpKey_2: String?
                _tmpKey_2 = if (_stmt.isNull(_columnIndexOfBuyerId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfBuyerId)
                }
                // A buyer key absent from the map also yields null, because the map's get operator
                // returns null for missing keys.
                _tmpBuyer = if (_tmpKey_2 == null) {
                    null
                } else {
                    _buyersMap[_tmpKey_2]
                }
                _item = ShipmentWithRelations(shipment = _tmpShipment, packages =
                        _tmpPackagesCollection, carrier = _tmpCarrier, buyer = _tmpBuyer)
                _result.add(_item)
            }
            return _result
        } finally {
            // Closing in finally releases the statement whether the method returns normally or a
            // column lookup, getValue or error call throws.
            _stmt.close()
        }
    }
}
