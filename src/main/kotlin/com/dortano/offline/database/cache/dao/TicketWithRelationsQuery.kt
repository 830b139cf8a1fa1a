/*
 * Turns the rows of a caller-supplied raw SQL query into ticket results with their related records
 * attached, reading the result set twice. The first pass only gathers keys: every ticket id, plus
 * each non-null driver, vehicle, vendor and price list id, into maps whose values start out empty
 * or null. The statement is then reset and the maps are handed to loader methods on the ticket
 * DAO. A second pass steps the same rows again, builds each ticket entity from its columns and
 * picks its relations out of the maps by key.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketLineEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity

import io.fluidsonic.currency.Currency

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds one raw query and the DAO whose converters and relation loaders it relies on. Both are
 * fixed at construction, so each call of loadTickets reruns the same SQL with the same binding
 * function.
 */
internal class TicketWithRelationsQuery(
    private val query: RoomRawQuery,
    private val dao: TicketDao,
) {
    /**
     * Takes an open connection from the caller and returns one result per query row, in row order.
     * If the query yields no rows, the loaders are called with empty maps and an empty list comes
     * back. The prepared statement lives only for the duration of this call.
     */
    suspend fun loadTickets(connection: SQLiteConnection): List<TicketWithDetails> {
        val statement = connection.prepare(query.sql)
        try {
            // Arguments are bound once, before either pass. SQLite's reset rewinds a statement
            // without clearing its bindings, so the second pass sees the same parameters.
            query.bindingFunction(statement)
            // Column positions are resolved by name once and reused for every row in both passes.
            // A column missing from the query result makes getColumnIndexOrThrow throw before any
            // row is read, and the finally block still closes the statement.
            val idIndex = getColumnIndexOrThrow(statement, "id")
            val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
            val locationIdIndex = getColumnIndexOrThrow(statement, "location_id")
            val serialNumberIndex = getColumnIndexOrThrow(statement, "serial_number")
            val tentativeSerialNumberIndex = getColumnIndexOrThrow(statement, "tentative_serial_number")
            val currencyIndex = getColumnIndexOrThrow(statement, "currency")
            val statusIndex = getColumnIndexOrThrow(statement, "status")
            val descriptionIndex = getColumnIndexOrThrow(statement, "description")
            val vendorIdIndex = getColumnIndexOrThrow(statement, "vendor_id")
            val driverIdIndex = getColumnIndexOrThrow(statement, "driver_id")
            val vehicleIdIndex = getColumnIndexOrThrow(statement, "vehicle_id")
            val priceListIdIndex = getColumnIndexOrThrow(statement, "price_list_id")
            val createdAtIndex = getColumnIndexOrThrow(statement, "created_at")
            val modifiedAtIndex = getColumnIndexOrThrow(statement, "modified_at")
            val activeDeviceIdIndex = getColumnIndexOrThrow(statement, "active_device_id")
            // Every map is keyed by the text form of an id. The to-one maps (driver, vehicle,
            // vendor, price list) start with null values, so a key with no loaded record stays
            // null. The to-many maps start with an empty list per ticket id. Driver and vendor
            // have separate maps even though both hold customers.
            val tmpDriver = mutableMapOf<String, CustomerEntity?>()
            val tmpVehicle = mutableMapOf<String, VehicleEntity?>()
            val tmpVendor = mutableMapOf<String, CustomerEntity?>()
            val tmpTicketLines = mutableMapOf<String, MutableList<TicketLineEntity>>()
            val tmpPriceList = mutableMapOf<String, PriceListEntity?>()
            val tmpTicketRows = mutableMapOf<String, MutableList<TicketEntity>>()
            // First pass: collect the keys of all related rows
            while (statement.step()) {
                // Duplicate ticket ids share one list, because the list is created only the first
                // time an id is seen.
                val key = statement.getText(idIndex)
                if (!tmpTicketRows.containsKey(key)) {
                    tmpTicketRows[key] = mutableListOf<TicketEntity>()
                }
                // A NULL foreign key adds nothing to its map, so a ticket without a driver causes
                // no lookup. Example: rows with driver ids A, A and NULL leave tmpDriver holding
                // only A mapped to null, so A is requested once and shared by both rows.
                val tmpKey: String? = if (statement.isNull(driverIdIndex)) null else statement.getText(driverIdIndex)
                if (tmpKey != null) {
                    tmpDriver.put(tmpKey, null)
                }
                val tmpKey_1: String? = if (statement.isNull(vehicleIdIndex)) null else statement.getText(vehicleIdIndex)
                if (tmpKey_1 != null) {
                    tmpVehicle.put(tmpKey_1, null)
                }
                val tmpKey_2: String? = if (statement.isNull(vendorIdIndex)) null else statement.getText(vendorIdIndex)
                if (tmpKey_2 != null) {
                    tmpVendor.put(tmpKey_2, null)
                }
                // Reads the id column again, so the ticket lines map ends up with exactly the same
                // key set as tmpTicketRows.
                val key_1 = statement.getText(idIndex)
                if (!tmpTicketLines.containsKey(key_1)) {
                    tmpTicketLines.put(key_1, mutableListOf<TicketLineEntity>())
                }
                val tmpKey_3: String? = if (statement.isNull(priceListIdIndex)) null else statement.getText(priceListIdIndex)
                if (tmpKey_3 != null) {
                    tmpPriceList.put(tmpKey_3, null)
                }
            }
            // Rewinds the cursor so the second loop starts again at the first row.
            statement.reset()
            // Each loader receives a map already filled with keys; the second pass reads back
            // whatever values the loaders leave under those keys.
            dao.loadTicketRows(connection, tmpTicketRows)
            // Driver and vendor both go through loadCustomers, but each call gets only its own
            // map's keys.
            dao.loadCustomers(connection, tmpDriver)
            dao.loadVehicles(connection, tmpVehicle)
            dao.loadCustomers(connection, tmpVendor)
            dao.loadTicketLines(connection, tmpTicketLines)
            dao.loadPriceLists(connection, tmpPriceList)
            // Second pass: build the results with the loaded relations
            val result = mutableListOf<TicketWithDetails>()
            // The getValue calls below rely on this pass seeing the same rows, with the same ids,
            // as the first pass.
            while (statement.step()) {
                val _item: TicketWithDetails
                val _tmpId: TicketId
                val _tmp: Uuid
                // Each required field here and below (id, account, location, currency, status,
                // timestamps) goes through a converter. If the column is NULL or the converter
                // returns null, error throws an IllegalStateException and no results are returned.
                val _tmp_1: String? = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                _tmp = dao.converters.toUuid(_tmp_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpId = TicketId(_tmp)
                val _tmpAccountId: AccountId
                val _tmp_2: Uuid
                val _tmp_3: String?
                _tmp_3 = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                _tmp_2 = dao.converters.toUuid(_tmp_3) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpAccountId = AccountId(_tmp_2)
                val _tmpLocationId: LocationId
                val _tmp_4: Uuid
                val _tmp_5: String?
                _tmp_5 = if (statement.isNull(locationIdIndex)) null else statement.getText(locationIdIndex)
                _tmp_4 = dao.converters.toUuid(_tmp_5) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpLocationId = LocationId(_tmp_4)
                // Serial numbers are read as Long and narrowed with toInt; a NULL column stays
                // null.
                val _tmpSerialNumber: Int?
                if (statement.isNull(serialNumberIndex)) {
                    _tmpSerialNumber = null
                } else {
                    _tmpSerialNumber = statement.getLong(serialNumberIndex).toInt()
                }
                val _tmpTentativeSerialNumber: Int?
                if (statement.isNull(tentativeSerialNumberIndex)) {
                    _tmpTentativeSerialNumber = null
                } else {
                    _tmpTentativeSerialNumber = statement.getLong(tentativeSerialNumberIndex).toInt()
                }
                val _tmpCurrency: Currency
                val _tmp_6: String?
                _tmp_6 = if (statement.isNull(currencyIndex)) null else statement.getText(currencyIndex)
                // Currency and status use their own converters but follow the same rule as the
                // ids: a null result fails the whole call.
                _tmpCurrency = dao.converters.toCurrency(_tmp_6) ?: error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
                val _tmpStatus: TicketStatus
                val _tmp_7: String?
                _tmp_7 = if (statement.isNull(statusIndex)) null else statement.getText(statusIndex)
                _tmpStatus = dao.converters.toTicketStatus(_tmp_7) ?: error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
                val _tmpDescription: String?
                if (statement.isNull(descriptionIndex)) {
                    _tmpDescription = null
                } else {
                    _tmpDescription = statement.getText(descriptionIndex)
                }
                // Optional foreign keys stay null when their column is NULL. A non-NULL value for
                // which toUuid returns null still fails the row with error.
                val _tmpVendorId: CustomerId?
                if (statement.isNull(vendorIdIndex)) {
                    _tmpVendorId = null
                } else {
                    val _tmp_8: Uuid
                    val _tmp_9: String?
                    _tmp_9 = if (statement.isNull(vendorIdIndex)) null else statement.getText(vendorIdIndex)
                    _tmp_8 = dao.converters.toUuid(_tmp_9) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    _tmpVendorId = CustomerId(_tmp_8)
                }
                val _tmpDriverId: CustomerId?
                if (statement.isNull(driverIdIndex)) {
                    _tmpDriverId = null
                } else {
                    val _tmp_10: Uuid
                    val _tmp_11: String?
                    _tmp_11 = if (statement.isNull(driverIdIndex)) null else statement.getText(driverIdIndex)
                    _tmp_10 = dao.converters.toUuid(_tmp_11) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    _tmpDriverId = CustomerId(_tmp_10)
                }
                val _tmpVehicleId: VehicleId?
                if (statement.isNull(vehicleIdIndex)) {
                    _tmpVehicleId = null
                } else {
                    val _tmp_12: Uuid
                    val _tmp_13: String?
                    _tmp_13 = if (statement.isNull(vehicleIdIndex)) null else statement.getText(vehicleIdIndex)
                    _tmp_12 = dao.converters.toUuid(_tmp_13) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    _tmpVehicleId = VehicleId(_tmp_12)
                }
                val _tmpPriceListId: PriceListId?
                if (statement.isNull(priceListIdIndex)) {
                    _tmpPriceListId = null
                } else {
                    val _tmp_14: Uuid
                    val _tmp_15: String?
                    _tmp_15 = if (statement.isNull(priceListIdIndex)) null else statement.getText(priceListIdIndex)
                    _tmp_14 = dao.converters.toUuid(_tmp_15) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    _tmpPriceListId = PriceListId(_tmp_14)
                }
                val _tmpCreatedAt: Instant
                val _tmp_16: String?
                _tmp_16 = if (statement.isNull(createdAtIndex)) null else statement.getText(createdAtIndex)
                _tmpCreatedAt = dao.converters.toInstant(_tmp_16) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpModifiedAt: Instant
                val _tmp_17: String?
                _tmp_17 = if (statement.isNull(modifiedAtIndex)) null else statement.getText(modifiedAtIndex)
                _tmpModifiedAt = dao.converters.toInstant(_tmp_17) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpActiveDeviceId: Uuid?
                val _tmp_18: String?
                if (statement.isNull(activeDeviceIdIndex)) {
                    _tmp_18 = null
                } else {
                    _tmp_18 = statement.getText(activeDeviceIdIndex)
                }
                // Unlike the other ids, the active device id uses toUuidOrNull with no error
                // fallback, so a null converter result just leaves the field null.
                _tmpActiveDeviceId = dao.converters.toUuidOrNull(_tmp_18)
                // This is a positional constructor call, so the arguments must follow
                // TicketEntity's parameter order. Several arguments share a type (three
                // CustomerId-or-Uuid shaped ids, two Int? serials, two Instants), so a swap would
                // compile and silently mix up fields.
                val _tmpRaw: TicketEntity = TicketEntity(_tmpId,_tmpAccountId,_tmpLocationId,_tmpSerialNumber,_tmpTentativeSerialNumber,_tmpCurrency,_tmpStatus,_tmpDescription,_tmpVendorId,_tmpDriverId,_tmpVehicleId,_tmpPriceListId,_tmpCreatedAt,_tmpModifiedAt,_tmpActiveDeviceId)
                val _tmpRelationEntity: List<TicketEntity>
                val _tmp_19: String
                _tmp_19 = statement.getText(idIndex)
                // getValue throws NoSuchElementException for a missing key. The first pass added
                // every id, so this holds as long as both passes see the same rows.
                _tmpRelationEntity = tmpTicketRows.getValue(_tmp_19)
                val _tmpDriver_1: CustomerEntity?
                val _tmpKey_4: String?
                if (statement.isNull(driverIdIndex)) {
                    _tmpKey_4 = null
                } else {
                    _tmpKey_4 = statement.getText(driverIdIndex)
                }
                // A plain map lookup: a key the loader left null and a key absent from the map
                // both give null rather than an exception.
                if (_tmpKey_4 != null) {
                    _tmpDriver_1 = tmpDriver[_tmpKey_4]
                } else {
                    _tmpDriver_1 = null
                }
                val _tmpVehicle_1: VehicleEntity?
                val _tmpKey_5: String?
                if (statement.isNull(vehicleIdIndex)) {
                    _tmpKey_5 = null
                } else {
                    _tmpKey_5 = statement.getText(vehicleIdIndex)
                }
                if (_tmpKey_5 != null) {
                    _tmpVehicle_1 = tmpVehicle[_tmpKey_5]
                } else {
                    _tmpVehicle_1 = null
                }
                val _tmpVendor_1: CustomerEntity?
                val _tmpKey_6: String?
                if (statement.isNull(vendorIdIndex)) {
                    _tmpKey_6 = null
                } else {
                    _tmpKey_6 = statement.getText(vendorIdIndex)
                }
                if (_tmpKey_6 != null) {
                    _tmpVendor_1 = tmpVendor[_tmpKey_6]
                } else {
                    _tmpVendor_1 = null
                }
                val _tmpTicketLines: List<TicketLineEntity>
                val _tmp_20: String
                _tmp_20 = statement.getText(idIndex)
                // The list is taken straight from the map, so duplicate rows for one ticket id
                // receive the same list instance.
                _tmpTicketLines = tmpTicketLines.getValue(_tmp_20)
                val _tmpPriceList: PriceListEntity?
                val _tmpKey_7: String?
                if (statement.isNull(priceListIdIndex)) {
                    _tmpKey_7 = null
                } else {
                    _tmpKey_7 = statement.getText(priceListIdIndex)
                }
                if (_tmpKey_7 != null) {
                    _tmpPriceList = tmpPriceList[_tmpKey_7]
                } else {
                    _tmpPriceList = null
                }
                // The arguments follow TicketWithDetails' parameter order: the raw entity, the
                // ticket rows list, driver, vehicle, vendor, ticket lines, then price list.
                _item = TicketWithDetails(_tmpRaw,_tmpRelationEntity,_tmpDriver_1,_tmpVehicle_1,_tmpVendor_1,_tmpTicketLines,_tmpPriceList)
                result.add(_item)
            }
            // The returned list keeps the statement's row order. Duplicate ids produce one result
            // per row, not one per ticket.
            return result
        } finally {
            // Runs on success and on any exception, including converter errors and failures inside
            // the DAO loaders, so the statement never outlives this call.
            statement.close()
        }
    }
}
