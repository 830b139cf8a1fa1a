/*
 * Runs one ticket query for a location and a status, and returns each ticket row together with its
 * lines, driver, vehicle, vendor, attachments and price list. queryTickets steps through the
 * result twice over one prepared statement. The first pass only gathers the keys each relation
 * needs into maps. The dao's loaders are then handed those maps, and the second pass rebuilds
 * every ticket and reads its relations back out of the same maps. The maps are state shared by
 * both passes and the loaders, so the loaders must run between the passes, and both passes must
 * see the same ticket ids for the lookups by id to succeed.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds the SQL text and the two filter values for one run; the dao supplies the converters that
 * encode parameters and decode columns, and the relation loaders. The SQL must take the location
 * key as parameter 1 and the status key as parameter 2, and must return every column named in
 * queryTickets, or getColumnIndexOrThrow fails.
 */
internal class LoadTicketsQuery(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val locationId: Uuid,
    private val status: TicketStatus,
) {
    /**
     * Needs an open connection; the statement is prepared here and closed in finally on every
     * exit, including when a decode throws. An empty result leaves all maps empty, calls each
     * loader with an empty map, and returns an empty list.
     */
    suspend fun queryTickets(connection: SQLiteConnection): List<TicketWithDetails> {
        val statement = connection.prepare(sql)
        try {
            // The raw Uuid is wrapped in LocationId and turned into its stored text form by the
            // dao's converter, so the parameter has the same text form as that converter produces;
            // a null from the converter binds parameter 1 as NULL.
            val locationIdKey = dao.converters.locationIdToString(LocationId(locationId))
            if (locationIdKey == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, locationIdKey)
            }
            // Same encoding for the status at parameter 2, with NULL bound if the converter
            // returns null.
            val statusKey = dao.converters.ticketStatusToString(status)
            if (statusKey == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, statusKey)
            }
            // Indexes are resolved once by column name before any step, so the reads below do not
            // depend on the column order in the SQL; a missing name throws before any row is read.
            val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
            val _columnIndexOfAccountId = getColumnIndexOrThrow(statement, "account_id")
            val _columnIndexOfLocationId = getColumnIndexOrThrow(statement, "location_id")
            val _columnIndexOfSerialNumber = getColumnIndexOrThrow(statement, "serial_number")
            val _columnIndexOfTentativeSerialNumber = getColumnIndexOrThrow(statement, "tentative_serial_number")
            val _columnIndexOfCurrency = getColumnIndexOrThrow(statement, "currency")
            val _columnIndexOfStatus = getColumnIndexOrThrow(statement, "status")
            val _columnIndexOfDescription = getColumnIndexOrThrow(statement, "description")
            val _columnIndexOfVendorId = getColumnIndexOrThrow(statement, "vendor_id")
            val _columnIndexOfDriverId = getColumnIndexOrThrow(statement, "driver_id")
            val _columnIndexOfVehicleId = getColumnIndexOrThrow(statement, "vehicle_id")
            val _columnIndexOfPriceListId = getColumnIndexOrThrow(statement, "price_list_id")
            val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "created_at")
            val _columnIndexOfModifiedAt = getColumnIndexOrThrow(statement, "modified_at")
            val _columnIndexOfActiveDeviceId = getColumnIndexOrThrow(statement, "active_device_id")
            // Every map is keyed by the stored text of an id. Lines and attachments are keyed by
            // ticket id and start as empty lists; the driver, vehicle, vendor and price list maps
            // are keyed by the referenced id and start with null values as placeholders.
            val _collectionItems: MutableMap<String, MutableList<ItemRelation>> = mutableMapOf<String, MutableList<ItemRelation>>()
            val _collectionDrivers: MutableMap<String, CustomerEntity?> = mutableMapOf<String, CustomerEntity?>()
            val _collectionVehicles: MutableMap<String, VehicleEntity?> = mutableMapOf<String, VehicleEntity?>()
            val _collectionVendors: MutableMap<String, CustomerEntity?> = mutableMapOf<String, CustomerEntity?>()
            val _collectionRelatedItems:
                MutableMap<String, MutableList<PictureEntity>> =
                mutableMapOf<String, MutableList<PictureEntity>>()
            val _collectionPriceLists: MutableMap<String, PriceListEntity?> = mutableMapOf<String, PriceListEntity?>()
            // First pass: collect the keys of all related rows
            while (statement.step()) {
                val _key: String = statement.getText(_columnIndexOfId)
                // The list is created only when absent, so a ticket id returned twice shares one
                // list and appears once in the map the loader receives.
                if (!_collectionItems.containsKey(_key)) {
                    val _collection: MutableList<ItemRelation> = mutableListOf<ItemRelation>()
                    _collectionItems.put(_key, _collection)
                }
                // A NULL foreign key adds nothing, and duplicates collapse into one key: tickets A
                // and B both pointing to driver D1 leave the single entry D1, so both tickets
                // later read the same map value.
                val _tmpKey: String? = if (statement.isNull(_columnIndexOfDriverId)) null else statement.getText(_columnIndexOfDriverId)
                if (_tmpKey != null) {
                    _collectionDrivers.put(_tmpKey, null)
                }
                val _tmpKey_1: String? = if (statement.isNull(_columnIndexOfVehicleId)) null else statement.getText(_columnIndexOfVehicleId)
                if (_tmpKey_1 != null) {
                    _collectionVehicles.put(_tmpKey_1, null)
                }
                val _tmpKey_2: String? = if (statement.isNull(_columnIndexOfVendorId)) null else statement.getText(_columnIndexOfVendorId)
                if (_tmpKey_2 != null) {
                    _collectionVendors.put(_tmpKey_2, null)
                }
                // Attachments use the ticket id as their key as well, in a map of their own.
                val _key_1: String = statement.getText(_columnIndexOfId)
                if (!_collectionRelatedItems.containsKey(_key_1)) {
                    val _collection_1: MutableList<PictureEntity> = mutableListOf<PictureEntity>()
                    _collectionRelatedItems.put(_key_1, _collection_1)
                }
                val _tmpKey_3: String? = if (statement.isNull(_columnIndexOfPriceListId)) null else statement.getText(_columnIndexOfPriceListId)
                if (_tmpKey_3 != null) {
                    _collectionPriceLists.put(_tmpKey_3, null)
                }
            }
            // Rewinds the statement to before its first row so the second loop can step through
            // the same result again; reset keeps the parameters bound above, so no rebinding is
            // needed.
            statement.reset()
            // The loaders run after the first pass has fixed the key sets and before the second
            // pass reads the maps. Drivers and vendors use the same customer loader but separate
            // maps, so a customer who is both driver and vendor is a key in each map.
            dao.loadLines(connection, _collectionItems)
            dao.loadCustomers(connection, _collectionDrivers)
            dao.loadVehicles(connection, _collectionVehicles)
            dao.loadCustomers(connection, _collectionVendors)
            dao.loadAttachments(connection, _collectionRelatedItems)
            dao.loadPriceLists(connection, _collectionPriceLists)
            // Second pass: build the result rows with their relations
            val _result: MutableList<TicketWithDetails> = mutableListOf<TicketWithDetails>()
            // The second pass decodes each row into a TicketEntity. Id, account, location,
            // currency, status, created time and modified time are required: if a column is NULL
            // or its converter returns null, error throws IllegalStateException, which aborts the
            // whole query.
            while (statement.step()) {
                val _tmp: String?
                if (statement.isNull(_columnIndexOfId)) {
                    _tmp = null
                } else {
                    _tmp = statement.getText(_columnIndexOfId)
                }
                // The id text goes through the Uuid converter and is wrapped in TicketId; a NULL
                // column passes null to the converter, and a null result reaches error.
                val _tmpId: TicketId = TicketId(dao.converters.stringToUuid(_tmp) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmp_1: String?
                if (statement.isNull(_columnIndexOfAccountId)) {
                    _tmp_1 = null
                } else {
                    _tmp_1 = statement.getText(_columnIndexOfAccountId)
                }
                val _tmpAccountId: AccountId = AccountId(dao.converters.stringToUuid(_tmp_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmp_2: String?
                if (statement.isNull(_columnIndexOfLocationId)) {
                    _tmp_2 = null
                } else {
                    _tmp_2 = statement.getText(_columnIndexOfLocationId)
                }
                val _tmpLocationId: LocationId = LocationId(dao.converters.stringToUuid(_tmp_2) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmpSerialNumber: Int?
                if (statement.isNull(_columnIndexOfSerialNumber)) {
                    _tmpSerialNumber = null
                } else {
                    // Serial numbers are stored as integers, read as Long and narrowed to Int; a
                    // NULL column stays null.
                    _tmpSerialNumber = statement.getLong(_columnIndexOfSerialNumber).toInt()
                }
                val _tmpTentativeSerialNumber: Int?
                if (statement.isNull(_columnIndexOfTentativeSerialNumber)) {
                    _tmpTentativeSerialNumber = null
                } else {
                    _tmpTentativeSerialNumber = statement.getLong(_columnIndexOfTentativeSerialNumber).toInt()
                }
                val _tmp_3: String?
                if (statement.isNull(_columnIndexOfCurrency)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = statement.getText(_columnIndexOfCurrency)
                }
                val _tmpCurrency: Currency = dao.converters.stringToCurrency(_tmp_3)
                    ?: error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
                val _tmp_4: String?
                if (statement.isNull(_columnIndexOfStatus)) {
                    _tmp_4 = null
                } else {
                    _tmp_4 = statement.getText(_columnIndexOfStatus)
                }
                // The status is decoded from each row rather than copied from the status property,
                // so the entity carries the value the row stored.
                val _tmpStatus: TicketStatus = dao.converters.stringToTicketStatus(_tmp_4)
                    ?: error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
                val _tmpDescription: String?
                if (statement.isNull(_columnIndexOfDescription)) {
                    _tmpDescription = null
                } else {
                    _tmpDescription = statement.getText(_columnIndexOfDescription)
                }
                // Optional foreign keys: a NULL column gives a null id, but a non-NULL value the
                // converter cannot turn into a Uuid throws instead of becoming null.
                val _tmpVendorId: CustomerId?
                if (statement.isNull(_columnIndexOfVendorId)) {
                    _tmpVendorId = null
                } else {
                    _tmpVendorId = CustomerId(dao.converters.stringToUuid(statement.getText(_columnIndexOfVendorId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                }
                val _tmpDriverId: CustomerId?
                if (statement.isNull(_columnIndexOfDriverId)) {
                    _tmpDriverId = null
                } else {
                    _tmpDriverId = CustomerId(dao.converters.stringToUuid(statement.getText(_columnIndexOfDriverId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                }
                val _tmpVehicleId: VehicleId?
                if (statement.isNull(_columnIndexOfVehicleId)) {
                    _tmpVehicleId = null
                } else {
                    _tmpVehicleId = VehicleId(dao.converters.stringToUuid(statement.getText(_columnIndexOfVehicleId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                }
                val _tmpPriceListId: PriceListId?
                if (statement.isNull(_columnIndexOfPriceListId)) {
                    _tmpPriceListId = null
                } else {
                    _tmpPriceListId = PriceListId(dao.converters.stringToUuid(statement.getText(_columnIndexOfPriceListId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                }
                // The converter receives null for a NULL column, and the error applies whether the
                // column was NULL or its text did not convert.
                val _tmpCreatedAt: Instant = dao.converters.stringToInstant(
                    if (statement.isNull(_columnIndexOfCreatedAt)) {
                        null
                    } else {
                        statement.getText(_columnIndexOfCreatedAt)
                    },
                ) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpModifiedAt: Instant = dao.converters.stringToInstant(
                    if (statement.isNull(_columnIndexOfModifiedAt)) {
                        null
                    } else {
                        statement.getText(_columnIndexOfModifiedAt)
                    },
                ) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmp_5: String?
                if (statement.isNull(_columnIndexOfActiveDeviceId)) {
                    _tmp_5 = null
                } else {
                    _tmp_5 = statement.getText(_columnIndexOfActiveDeviceId)
                }
                // Unlike the other ids, a null from this converter is accepted and leaves
                // activeDeviceId null; a non-null Uuid is wrapped in DeviceId when the entity is
                // built.
                val _tmpActiveDeviceId: Uuid? = dao.converters.stringToDeviceUuid(_tmp_5)
                val _tmpTicket: TicketEntity = TicketEntity(
                    id = _tmpId,
                    accountId = _tmpAccountId,
                    locationId = _tmpLocationId,
                    serialNumber = _tmpSerialNumber,
                    tentativeSerialNumber = _tmpTentativeSerialNumber,
                    currency = _tmpCurrency,
                    status = _tmpStatus,
                    description = _tmpDescription,
                    vendorId = _tmpVendorId,
                    driverId = _tmpDriverId,
                    vehicleId = _tmpVehicleId,
                    priceListId = _tmpPriceListId,
                    createdAt = _tmpCreatedAt,
                    modifiedAt = _tmpModifiedAt,
                    activeDeviceId = _tmpActiveDeviceId?.let(::DeviceId),
                )
                val _tmpItemsCollection: MutableList<ItemRelation>
                val _key_2: String = statement.getText(_columnIndexOfId)
                // getValue throws NoSuchElementException for an absent key; the first pass added
                // every ticket id it saw, so this holds as long as the second pass returns the
                // same ids.
                _tmpItemsCollection = _collectionItems.getValue(_key_2)
                val _tmpDriverCollection: CustomerEntity?
                val _tmpKey_4: String? = if (statement.isNull(_columnIndexOfDriverId)) null else statement.getText(_columnIndexOfDriverId)
                if (_tmpKey_4 != null) {
                    // Indexing returns null both for a key whose placeholder is still null and for
                    // an unknown key, so a ticket whose driver has no loaded entry gets driver =
                    // null rather than an error.
                    _tmpDriverCollection = _collectionDrivers[_tmpKey_4]
                } else {
                    _tmpDriverCollection = null
                }
                val _tmpVehicleCollection: VehicleEntity?
                val _tmpKey_5: String? = if (statement.isNull(_columnIndexOfVehicleId)) null else statement.getText(_columnIndexOfVehicleId)
                if (_tmpKey_5 != null) {
                    _tmpVehicleCollection = _collectionVehicles[_tmpKey_5]
                } else {
                    _tmpVehicleCollection = null
                }
                val _tmpVendorCollection: CustomerEntity?
                val _tmpKey_6: String? = if (statement.isNull(_columnIndexOfVendorId)) null else statement.getText(_columnIndexOfVendorId)
                if (_tmpKey_6 != null) {
                    _tmpVendorCollection = _collectionVendors[_tmpKey_6]
                } else {
                    _tmpVendorCollection = null
                }
                val _tmpRelatedItemsCollection: MutableList<PictureEntity>
                val _key_3: String = statement.getText(_columnIndexOfId)
                // Relies on the first pass in the same way as the lines lookup.
                _tmpRelatedItemsCollection = _collectionRelatedItems.getValue(_key_3)
                val _tmpPriceListCollection: PriceListEntity?
                val _tmpKey_7: String? = if (statement.isNull(_columnIndexOfPriceListId)) null else statement.getText(_columnIndexOfPriceListId)
                if (_tmpKey_7 != null) {
                    _tmpPriceListCollection = _collectionPriceLists[_tmpKey_7]
                } else {
                    _tmpPriceListCollection = null
                }
                // The lists passed here are whatever the maps hold for this ticket id after
                // loading; nothing here copies them.
                _result.add(
                    TicketWithDetails(
                        ticket = _tmpTicket,
                        lines = _tmpItemsCollection,
                        driver = _tmpDriverCollection,
                        vehicle = _tmpVehicleCollection,
                        vendor = _tmpVendorCollection,
                        attachments = _tmpRelatedItemsCollection,
                        priceList = _tmpPriceListCollection,
                    ),
                )
            }
            return _result
        } finally {
            // Closing in finally releases the prepared statement even when a bind, a decode or a
            // loader throws.
            statement.close()
        }
    }
}
