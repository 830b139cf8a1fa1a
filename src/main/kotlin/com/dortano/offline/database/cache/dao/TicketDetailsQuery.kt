/*
 * Runs a raw query over ticket rows and returns one TicketWithDetails per row, each holding the
 * ticket plus its items, driver, vehicle, vendor, attachments and price list. The statement is
 * stepped twice. The first pass records every ticket id and every non-null foreign key as keys of
 * per-relation maps. The load helpers then fill those maps, and after reset() the second pass
 * decodes each row into a TicketEntity and looks up its relations by the same key text. The maps
 * are the only state shared between the passes, so the load calls must stay between the two loops.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * As an extension on TicketDao_Impl, this uses that class's converters and load helpers. The
 * query's SQL must return every column named below, or getColumnIndexOrThrow throws before any row
 * is read. With no matching rows both loops do nothing and an empty list is returned.
 */
internal suspend fun TicketDao_Impl.__fun_queryTicketDetails_0(
    _query: RoomRawQuery,
    _connection: SQLiteConnection,
): List<TicketWithDetails> {
    // This method owns the prepared statement, and the finally block closes it whether the method
    // returns normally or throws.
    val _stmt: SQLiteStatement = _connection.prepare(_query.sql)
    try {
        // Parameters are bound once before the first step(), so both passes walk over the rows
        // selected by the same bound values.
        _query.getBindingFunction().invoke(_stmt)
        // Column positions are resolved once by name and reused in both loops, so the column order
        // in the SQL does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serial_number")
        val _columnIndexOfTentativeSerialNumber: Int =
            getColumnIndexOrThrow(_stmt, "tentative_serial_number")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendor_id")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicle_id")
        val _columnIndexOfPriceListId: Int = getColumnIndexOrThrow(_stmt, "price_list_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfActiveDeviceId: Int =
            getColumnIndexOrThrow(_stmt, "active_device_id")
        // The maps are keyed by id text. The two to-many relations, items and attachments, get an
        // empty list per ticket id. The four to-one relations get a null placeholder per foreign
        // key, which the load helpers are expected to replace with the fetched row.
        val _collectionTicketItems:
            MutableMap<String, MutableList<ItemRelation>> =
            mutableMapOf()
        val _collectionDriverId:
            MutableMap<String, CustomerEntity?> =
            mutableMapOf()
        val _collectionVehicleId:
            MutableMap<String, VehicleEntity?> =
            mutableMapOf()
        val _collectionVendorId:
            MutableMap<String, CustomerEntity?> =
            mutableMapOf()
        val _collectionAttachments:
            MutableMap<String, MutableList<PictureEntity>> =
            mutableMapOf()
        val _collectionPriceListId:
            MutableMap<String, PriceListEntity?> =
            mutableMapOf()
        // First pass: collect the keys of all related rows.
        while (_stmt.step()) {
            // The ticket id is read without a null check. The containsKey guard creates only one
            // list per id, so rows repeating a ticket id share a single list.
            val _tmpKey: String
            _tmpKey = _stmt.getText(_columnIndexOfId)
            if (!_collectionTicketItems.containsKey(_tmpKey)) {
                _collectionTicketItems.put(_tmpKey,
                    ArrayList<ItemRelation>())
            }
            // A NULL driver column adds nothing. Tickets that share a driver collapse into one map
            // entry, e.g. three tickets with the same driver id give one key, so that customer is
            // looked up once.
            val _tmpKey_1: String?
            if (_stmt.isNull(_columnIndexOfDriverId)) {
                _tmpKey_1 = null
            } else {
                _tmpKey_1 = _stmt.getText(_columnIndexOfDriverId)
            }
            if (_tmpKey_1 != null) {
                _collectionDriverId.put(_tmpKey_1, null)
            }
            val _tmpKey_2: String?
            if (_stmt.isNull(_columnIndexOfVehicleId)) {
                _tmpKey_2 = null
            } else {
                _tmpKey_2 = _stmt.getText(_columnIndexOfVehicleId)
            }
            if (_tmpKey_2 != null) {
                _collectionVehicleId.put(_tmpKey_2, null)
            }
            // The vendor keys go into their own map, separate from the driver keys, even though
            // both hold customer ids.
            val _tmpKey_3: String?
            if (_stmt.isNull(_columnIndexOfVendorId)) {
                _tmpKey_3 = null
            } else {
                _tmpKey_3 = _stmt.getText(_columnIndexOfVendorId)
            }
            if (_tmpKey_3 != null) {
                _collectionVendorId.put(_tmpKey_3, null)
            }
            // Attachments are keyed by ticket id just like items, so each ticket gets exactly one
            // attachment list, which stays empty if nothing is loaded for it.
            val _tmpKey_4: String
            _tmpKey_4 = _stmt.getText(_columnIndexOfId)
            if (!_collectionAttachments.containsKey(_tmpKey_4)) {
                _collectionAttachments.put(_tmpKey_4,
                    ArrayList<PictureEntity>())
            }
            // A NULL price list column leaves no entry, so only referenced price lists are
            // requested from the loader.
            val _tmpKey_5: String?
            if (_stmt.isNull(_columnIndexOfPriceListId)) {
                _tmpKey_5 = null
            } else {
                _tmpKey_5 = _stmt.getText(_columnIndexOfPriceListId)
            }
            if (_tmpKey_5 != null) {
                _collectionPriceListId.put(_tmpKey_5, null)
            }
        }
        // reset() rewinds the statement to before the first row so the second loop can decode the
        // same rows once the related data is in the maps.
        _stmt.reset()
        // Fill the collected maps with the related rows.
        loadTicketItems(_connection, _collectionTicketItems)
        // Drivers and vendors go through the same customer loader, but with separate maps. A
        // customer who is one ticket's driver and another's vendor therefore appears in both maps
        // and is requested by both calls.
        loadCustomers_1(_connection, _collectionDriverId)
        loadVehicles(_connection, _collectionVehicleId)
        loadCustomers_1(_connection, _collectionVendorId)
        loadTicketAttachments(_connection, _collectionAttachments)
        loadPriceLists(_connection, _collectionPriceListId)
        // Rows are appended in the order the query returns them, so the result keeps the SQL's
        // ordering.
        val _result: MutableList<TicketWithDetails> = mutableListOf()
        while (_stmt.step()) {
            val _item: TicketWithDetails
            val _tmpTicket: TicketEntity
            val _tmpId: TicketId
            val _tmp: String?
            if (_stmt.isNull(_columnIndexOfId)) {
                _tmp = null
            } else {
                _tmp = _stmt.getText(_columnIndexOfId)
            }
            // Each required column uses the same pattern. A NULL column yields null text, which
            // goes to a converter. A null result then makes error() throw IllegalStateException,
            // which aborts the whole call: one bad row fails the entire list rather than being
            // skipped.
            val _tmpIdUuid: Uuid? = converters.parseUuid(_tmp)
            if (_tmpIdUuid == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpId = TicketId(_tmpIdUuid)
            val _tmpAccountId: AccountId
            val _tmp_1: String?
            if (_stmt.isNull(_columnIndexOfAccountId)) {
                _tmp_1 = null
            } else {
                _tmp_1 = _stmt.getText(_columnIndexOfAccountId)
            }
            val _tmpAccountUuid: Uuid? = converters.parseUuid(_tmp_1)
            if (_tmpAccountUuid == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpAccountId = AccountId(_tmpAccountUuid)
            val _tmpLocationId: LocationId
            val _tmp_2: String?
            if (_stmt.isNull(_columnIndexOfLocationId)) {
                _tmp_2 = null
            } else {
                _tmp_2 = _stmt.getText(_columnIndexOfLocationId)
            }
            val _tmpLocationUuid: Uuid? = converters.parseUuid(_tmp_2)
            if (_tmpLocationUuid == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpLocationId = LocationId(_tmpLocationUuid)
            // Serial numbers are read as Long and narrowed with toInt(), which keeps the low 32
            // bits. A stored 4294967301 (2^32 + 5) would come back as 5. NULL stays null.
            val _tmpSerialNumber: Int?
            if (_stmt.isNull(_columnIndexOfSerialNumber)) {
                _tmpSerialNumber = null
            } else {
                _tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
            }
            // The tentative serial number is read the same way and can be null on its own,
            // independent of the serial number.
            val _tmpTentativeSerialNumber: Int?
            if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
                _tmpTentativeSerialNumber = null
            } else {
                _tmpTentativeSerialNumber =
                    _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
            }
            // Currency is required: whether the column is NULL or parseCurrency returns null for
            // its text, the row fails with the same error.
            val _tmpCurrency: Currency
            val _tmp_3: String?
            if (_stmt.isNull(_columnIndexOfCurrency)) {
                _tmp_3 = null
            } else {
                _tmp_3 = _stmt.getText(_columnIndexOfCurrency)
            }
            val _tmpCurrencyValue: Currency? = converters.parseCurrency(_tmp_3)
            if (_tmpCurrencyValue == null) {
                error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
            }
            _tmpCurrency = _tmpCurrencyValue
            // Status is required in the same way: any null from parseStatus ends the query with an
            // error.
            val _tmpStatus: TicketStatus
            val _tmp_4: String?
            if (_stmt.isNull(_columnIndexOfStatus)) {
                _tmp_4 = null
            } else {
                _tmp_4 = _stmt.getText(_columnIndexOfStatus)
            }
            val _tmpStatusValue: TicketStatus? = converters.parseStatus(_tmp_4)
            if (_tmpStatusValue == null) {
                error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
            }
            _tmpStatus = _tmpStatusValue
            // Description is optional and passes through as raw text, with no converter involved.
            val _tmpDescription: String?
            if (_stmt.isNull(_columnIndexOfDescription)) {
                _tmpDescription = null
            } else {
                _tmpDescription = _stmt.getText(_columnIndexOfDescription)
            }
            // For optional ids, a NULL column gives a null id. A non-NULL column must yield a Uuid
            // from parseUuid, or the call throws, so a bad key fails the query instead of reading
            // as a missing link.
            val _tmpVendorId: CustomerId?
            if (_stmt.isNull(_columnIndexOfVendorId)) {
                _tmpVendorId = null
            } else {
                val _tmp_5: String?
                if (_stmt.isNull(_columnIndexOfVendorId)) {
                    _tmp_5 = null
                } else {
                    _tmp_5 = _stmt.getText(_columnIndexOfVendorId)
                }
                val _tmpVendorUuid: Uuid? = converters.parseUuid(_tmp_5)
                if (_tmpVendorUuid == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmpVendorId = CustomerId(_tmpVendorUuid)
            }
            // The driver id follows the optional-id pattern: null only when the column is NULL.
            val _tmpDriverId: CustomerId?
            if (_stmt.isNull(_columnIndexOfDriverId)) {
                _tmpDriverId = null
            } else {
                val _tmp_6: String?
                if (_stmt.isNull(_columnIndexOfDriverId)) {
                    _tmp_6 = null
                } else {
                    _tmp_6 = _stmt.getText(_columnIndexOfDriverId)
                }
                val _tmpDriverUuid: Uuid? = converters.parseUuid(_tmp_6)
                if (_tmpDriverUuid == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmpDriverId = CustomerId(_tmpDriverUuid)
            }
            // The vehicle id follows the same optional-id pattern and wraps the parsed Uuid in
            // VehicleId.
            val _tmpVehicleId: VehicleId?
            if (_stmt.isNull(_columnIndexOfVehicleId)) {
                _tmpVehicleId = null
            } else {
                val _tmp_7: String?
                if (_stmt.isNull(_columnIndexOfVehicleId)) {
                    _tmp_7 = null
                } else {
                    _tmp_7 = _stmt.getText(_columnIndexOfVehicleId)
                }
                val _tmpVehicleUuid: Uuid? = converters.parseUuid(_tmp_7)
                if (_tmpVehicleUuid == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmpVehicleId = VehicleId(_tmpVehicleUuid)
            }
            // The price list id follows the same optional-id pattern and wraps the parsed Uuid in
            // PriceListId.
            val _tmpPriceListId: PriceListId?
            if (_stmt.isNull(_columnIndexOfPriceListId)) {
                _tmpPriceListId = null
            } else {
                val _tmp_8: String?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _tmp_8 = null
                } else {
                    _tmp_8 = _stmt.getText(_columnIndexOfPriceListId)
                }
                val _tmpPriceListUuid: Uuid? = converters.parseUuid(_tmp_8)
                if (_tmpPriceListUuid == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmpPriceListId = PriceListId(_tmpPriceListUuid)
            }
            // Both timestamps are required. Their text goes through parseInstant, and a null
            // result throws.
            val _tmpCreatedAt: Instant
            val _tmp_9: String?
            if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                _tmp_9 = null
            } else {
                _tmp_9 = _stmt.getText(_columnIndexOfCreatedAt)
            }
            val _tmpCreatedAtValue: Instant? = converters.parseInstant(_tmp_9)
            if (_tmpCreatedAtValue == null) {
                error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            }
            _tmpCreatedAt = _tmpCreatedAtValue
            val _tmpModifiedAt: Instant
            val _tmp_10: String?
            if (_stmt.isNull(_columnIndexOfModifiedAt)) {
                _tmp_10 = null
            } else {
                _tmp_10 = _stmt.getText(_columnIndexOfModifiedAt)
            }
            val _tmpModifiedAtValue: Instant? = converters.parseInstant(_tmp_10)
            if (_tmpModifiedAtValue == null) {
                error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            }
            _tmpModifiedAt = _tmpModifiedAtValue
            // The active device uses parseOptionalUuid and is never checked for null, so a missing
            // or unconverted value simply leaves the ticket without a device.
            val _tmpActiveDeviceId: Uuid?
            val _tmp_11: String?
            if (_stmt.isNull(_columnIndexOfActiveDeviceId)) {
                _tmp_11 = null
            } else {
                _tmp_11 = _stmt.getText(_columnIndexOfActiveDeviceId)
            }
            _tmpActiveDeviceId = converters.parseOptionalUuid(_tmp_11)
            val _tmpPendingOperationId: Long? = null
            // TicketEntity's arguments are positional, so they must follow its parameter order,
            // which puts vendor before driver. The nullable device Uuid becomes a DeviceId only
            // when present, via let.
            _tmpTicket =
                TicketEntity(_tmpId, _tmpAccountId, _tmpLocationId, _tmpSerialNumber,
                    _tmpTentativeSerialNumber, _tmpCurrency, _tmpStatus, _tmpDescription,
                    _tmpVendorId, _tmpDriverId, _tmpVehicleId, _tmpPriceListId, _tmpCreatedAt,
                    _tmpModifiedAt, _tmpActiveDeviceId?.let(::DeviceId))
            // getValue cannot miss here, because the first pass created a list for every ticket
            // id. Every row with that id gets the same list instance.
            val _tmpItems: MutableList<ItemRelation>
            val _tmpKey_6: String
            _tmpKey_6 = _stmt.getText(_columnIndexOfId)
            _tmpItems = _collectionTicketItems.getValue(_tmpKey_6)
            // The driver is null when the column is NULL. Otherwise it is whatever the customer
            // load left under that key, which is still the null placeholder if no customer was
            // stored for it.
            val _tmpDriver: CustomerEntity?
            if (_stmt.isNull(_columnIndexOfDriverId)) {
                _tmpDriver = null
            } else {
                val _tmpKey_7: String?
                if (_stmt.isNull(_columnIndexOfDriverId)) {
                    _tmpKey_7 = null
                } else {
                    _tmpKey_7 = _stmt.getText(_columnIndexOfDriverId)
                }
                _tmpDriver = if (_tmpKey_7 == null) null else _collectionDriverId.get(_tmpKey_7)
            }
            // The vehicle is resolved the same way against the vehicle map, so a key the vehicle
            // load did not fill gives a null vehicle.
            val _tmpVehicle: VehicleEntity?
            if (_stmt.isNull(_columnIndexOfVehicleId)) {
                _tmpVehicle = null
            } else {
                val _tmpKey_8: String?
                if (_stmt.isNull(_columnIndexOfVehicleId)) {
                    _tmpKey_8 = null
                } else {
                    _tmpKey_8 = _stmt.getText(_columnIndexOfVehicleId)
                }
                _tmpVehicle = if (_tmpKey_8 == null) null else _collectionVehicleId.get(_tmpKey_8)
            }
            // The vendor is looked up in the vendor map, not the driver map, even though both were
            // filled by the same customer loader.
            val _tmpVendor: CustomerEntity?
            if (_stmt.isNull(_columnIndexOfVendorId)) {
                _tmpVendor = null
            } else {
                val _tmpKey_9: String?
                if (_stmt.isNull(_columnIndexOfVendorId)) {
                    _tmpKey_9 = null
                } else {
                    _tmpKey_9 = _stmt.getText(_columnIndexOfVendorId)
                }
                _tmpVendor = if (_tmpKey_9 == null) null else _collectionVendorId.get(_tmpKey_9)
            }
            // Attachments are fetched with getValue by ticket id, like items. The first pass
            // guarantees an entry, which may be an empty list.
            val _tmpAttachments: MutableList<PictureEntity>
            val _tmpKey_10: String
            _tmpKey_10 = _stmt.getText(_columnIndexOfId)
            _tmpAttachments = _collectionAttachments.getValue(_tmpKey_10)
            // The price list is null when the column is NULL or when the load left the placeholder
            // in place for that key.
            val _tmpPriceList: PriceListEntity?
            if (_stmt.isNull(_columnIndexOfPriceListId)) {
                _tmpPriceList = null
            } else {
                val _tmpKey_11: String?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _tmpKey_11 = null
                } else {
                    _tmpKey_11 = _stmt.getText(_columnIndexOfPriceListId)
                }
                _tmpPriceList = if (_tmpKey_11 == null) null else _collectionPriceListId.get(_tmpKey_11)
            }
            // TicketWithDetails takes its relations positionally in the order items, driver,
            // vehicle, vendor, attachments, price list. This differs from the id order in
            // TicketEntity.
            _item =
                TicketWithDetails(_tmpTicket, _tmpItems, _tmpDriver, _tmpVehicle, _tmpVendor,
                    _tmpAttachments, _tmpPriceList)
            _result.add(_item)
        }
        // The list holds one entry per row from the second pass, so a ticket id returned twice
        // appears twice, and both entries share the same item and attachment lists.
        return _result
    } finally {
        _stmt.close()
    }
}
