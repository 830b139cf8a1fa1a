/*
 * Loads one ticket by id, together with its lines, driver, vehicle, vendor, attachments and price
 * list, into a TicketWithDetails. The method prepares the given SQL, binds the ticket id and steps
 * through the result once. That pass records the key of every related record in a set of maps. It
 * then rewinds the statement and has the TicketDao loaders fill those maps. Finally it steps
 * again, builds a TicketEntity from the first row and looks up that row's relations in the filled
 * maps. The maps are the state shared between the scan, the loaders and the final read, so the
 * scan must finish before any loader runs.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.AttachmentEntity
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketLineEntityOld
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity

import io.fluidsonic.currency.Currency

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds the query text, the DAO whose converters and loaders every step uses, and the ticket id
 * that is bound to the query's first parameter. The SQL must return the fifteen named columns read
 * below.
 */
internal class PopulatedTicketReader(
  private val sql: String,
  private val dao: TicketDao,
  private val ticketId: Uuid
) {
    /**
     * Returns a ticket built from the first result row. It raises IllegalStateException through
     * error() when there is no row or when a required column converts to null. A column name
     * missing from the result makes getColumnIndexOrThrow throw before any row is read. The
     * statement is closed on every path.
     */
    public suspend fun invokeTyped(connection: SQLiteConnection): TicketWithDetails {
        val _stmt = connection.prepare(sql)
        try {
            run {
                // The ticket id goes through the DAO converter, so the bound text has the same
                // form as the stored ids. Parameters are 1-based, and a null from the converter is
                // bound as SQL NULL rather than skipped.
                val boundId: String? = dao.converters.ticketIdToString(TicketId(ticketId))
                if (boundId == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindText(1, boundId)
                }
            }
            // Indexes are resolved by name once, before stepping, so the column order in the SQL
            // does not matter and each row read uses the same positions.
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
            val _columnIndexOfActiveDeviceId: Int = getColumnIndexOrThrow(_stmt, "active_device_id")

            // Ticket id text maps to the list that loadLines fills. Each scanned ticket is given
            // an empty list first, so the later getValue finds an entry even when the ticket has
            // no lines.
            val linesByTicketId: MutableMap<String, MutableList<TicketLineEntityOld>> =
                linkedMapOf()

            // Each key is first stored with a null value and acts as a member of an ordered key
            // set. The entry stays null unless loadPartiesById puts a driver there, and a null
            // entry becomes a null driver in the result.
            val driversById: MutableMap<String, CustomerEntity?> = linkedMapOf()

            val vehiclesById: MutableMap<String, VehicleEntity?> = linkedMapOf()

            // Vendors get their own map even though the same loader fills both, so a vendor lookup
            // never depends on what was loaded as a driver.
            val vendorsById: MutableMap<String, CustomerEntity?> = linkedMapOf()

            val attachmentsByTicketId: MutableMap<String, MutableList<AttachmentEntity>> =
                linkedMapOf()

            // This works like the driver map. Price list ids that are NULL in the row are never
            // added, so the loader only sees ids that actually occur in the result.
            val priceListsById: MutableMap<String, PriceListEntity?> = linkedMapOf()

            // First pass: collect the keys of all related rows so they can be loaded in bulk.
            while (_stmt.step()) {
                // The id column is read as text because the related maps are keyed by the same
                // text that the second pass reads back from the row.
                val _key: String = _stmt.getText(_columnIndexOfId)

                // The key is only inserted when it is absent, so a repeated ticket id keeps its
                // first list instead of getting a new one.
                if (!(_key in linesByTicketId)) {
                    linesByTicketId[_key] = mutableListOf()
                }
                val _key_1: String? =
                    if (_stmt.isNull(_columnIndexOfDriverId)) null else _stmt.getText(_columnIndexOfDriverId)

                if (_key_1 != null) {
                    // Duplicate ids collapse into one key. If two rows name driver "a", the map
                    // holds a single entry and the loader asks for "a" once. linkedMapOf keeps
                    // first-seen order.
                    driversById[_key_1] = null
                }
                val _key_2: String? =
                    if (_stmt.isNull(_columnIndexOfVehicleId)) null else _stmt.getText(_columnIndexOfVehicleId)

                if (_key_2 != null) {
                    vehiclesById[_key_2] = null
                }
                val _key_3: String? =
                    if (_stmt.isNull(_columnIndexOfVendorId)) null else _stmt.getText(_columnIndexOfVendorId)

                if (_key_3 != null) {
                    vendorsById[_key_3] = null
                }
                // The same id is read a second time to seed the attachment map with an empty list,
                // for the same reason the line map was seeded.
                val _key_4: String = _stmt.getText(_columnIndexOfId)

                if (!(_key_4 in attachmentsByTicketId)) {
                    attachmentsByTicketId[_key_4] = mutableListOf()
                }
                val _key_5: String? =
                    if (_stmt.isNull(_columnIndexOfPriceListId)) null else _stmt.getText(_columnIndexOfPriceListId)

                if (_key_5 != null) {
                    priceListsById[_key_5] = null
                }
            }
            // This rewinds the statement so its rows can be stepped again after the loaders have
            // run. SQLite's reset keeps the bound ticket id, so no rebinding is needed.
            _stmt.reset()

            // Every loader runs on the same connection and gets the complete key set gathered
            // above. That is why they run only after the first pass has finished.
            dao.loadLines(connection, linesByTicketId)

            // Drivers and vendors are loaded by the same method from separate maps. An id that is
            // both a driver and a vendor is therefore requested twice.
            dao.loadPartiesById(connection, driversById)

            dao.loadVehicles(connection, vehiclesById)

            dao.loadPartiesById(connection, vendorsById)

            dao.loadAttachments(connection, attachmentsByTicketId)

            dao.loadPriceLists(connection, priceListsById)

            // Only the first row of the second pass becomes the result, and any further rows are
            // ignored. Their related keys were still collected and loaded during the first pass.
            if (_stmt.step()) {
                val _tmpEntity: TicketEntity
                val _tmp: TicketId?
                val _tmpId: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmpId = null
                } else {
                    _tmpId = _stmt.getText(_columnIndexOfId)
                }
                // Ticket, account and location ids are required. Whenever stringToUuid returns
                // null, whether from a NULL column or from the converter itself, error() stops the
                // read and names the expected type.
                val _tmp_1: Uuid? = dao.converters.stringToUuid(_tmpId)
                if (_tmp_1 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmp = TicketId(_tmp_1)
                val _tmp_2: AccountId?
                val _tmpAccountId: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountId = null
                } else {
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_3: Uuid? = dao.converters.stringToUuid(_tmpAccountId)
                if (_tmp_3 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmp_2 = AccountId(_tmp_3)
                val _tmp_4: LocationId?
                val _tmpLocationId: String?
                if (_stmt.isNull(_columnIndexOfLocationId)) {
                    _tmpLocationId = null
                } else {
                    _tmpLocationId = _stmt.getText(_columnIndexOfLocationId)
                }
                val _tmp_5: Uuid? = dao.converters.stringToUuid(_tmpLocationId)
                if (_tmp_5 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
                _tmp_4 = LocationId(_tmp_5)
                // Serial numbers may be NULL. SQLite integers are read as Long and narrowed with
                // toInt, which keeps only the low 32 bits, so 4294967297 becomes 1.
                val _tmpSerialNumber: Int?
                if (_stmt.isNull(_columnIndexOfSerialNumber)) {
                    _tmpSerialNumber = null
                } else {
                    _tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
                }
                val _tmpTentativeSerialNumber: Int?
                if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
                    _tmpTentativeSerialNumber = null
                } else {
                    _tmpTentativeSerialNumber =
                        _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
                }
                val _tmp_6: Currency?
                val _tmpCurrency: String?
                if (_stmt.isNull(_columnIndexOfCurrency)) {
                    _tmpCurrency = null
                } else {
                    _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                }
                // Currency is required, and a null from stringToCurrency ends the read with an
                // error.
                _tmp_6 = dao.converters.stringToCurrency(_tmpCurrency)
                if (_tmp_6 == null) {
                    error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
                }
                val _tmp_7: TicketStatus?
                val _tmpStatus: String?
                if (_stmt.isNull(_columnIndexOfStatus)) {
                    _tmpStatus = null
                } else {
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                }
                // Status is required in the same way, through stringToTicketStatus.
                _tmp_7 = dao.converters.stringToTicketStatus(_tmpStatus)
                if (_tmp_7 == null) {
                    error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
                }
                val _tmpDescription: String?
                if (_stmt.isNull(_columnIndexOfDescription)) {
                    _tmpDescription = null
                } else {
                    _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                }
                // The vendor, driver, vehicle and price list ids are optional. A NULL column gives
                // a null id, but text that the converter turns into null raises an error instead
                // of being treated as absent.
                val _tmp_8: CustomerId?
                if (_stmt.isNull(_columnIndexOfVendorId)) {
                    _tmp_8 = null
                } else {
                    val _tmp_9: CustomerId?
                    val _tmpVendorId: String?
                    if (_stmt.isNull(_columnIndexOfVendorId)) {
                        _tmpVendorId = null
                    } else {
                        _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
                    }
                    val _tmp_10: Uuid? = dao.converters.stringToUuid(_tmpVendorId)
                    if (_tmp_10 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmp_9 = CustomerId(_tmp_10)
                    _tmp_8 = _tmp_9
                }
                val _tmp_11: CustomerId?
                if (_stmt.isNull(_columnIndexOfDriverId)) {
                    _tmp_11 = null
                } else {
                    val _tmp_12: CustomerId?
                    val _tmpDriverId: String?
                    if (_stmt.isNull(_columnIndexOfDriverId)) {
                        _tmpDriverId = null
                    } else {
                        _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
                    }
                    val _tmp_13: Uuid? = dao.converters.stringToUuid(_tmpDriverId)
                    if (_tmp_13 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmp_12 = CustomerId(_tmp_13)
                    _tmp_11 = _tmp_12
                }
                val _tmp_14: VehicleId?
                if (_stmt.isNull(_columnIndexOfVehicleId)) {
                    _tmp_14 = null
                } else {
                    val _tmp_15: VehicleId?
                    val _tmpVehicleId: String?
                    if (_stmt.isNull(_columnIndexOfVehicleId)) {
                        _tmpVehicleId = null
                    } else {
                        _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
                    }
                    val _tmp_16: Uuid? = dao.converters.stringToUuid(_tmpVehicleId)
                    if (_tmp_16 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmp_15 = VehicleId(_tmp_16)
                    _tmp_14 = _tmp_15
                }
                val _tmp_17: PriceListId?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _tmp_17 = null
                } else {
                    val _tmp_18: PriceListId?
                    val _tmpPriceListId: String?
                    if (_stmt.isNull(_columnIndexOfPriceListId)) {
                        _tmpPriceListId = null
                    } else {
                        _tmpPriceListId = _stmt.getText(_columnIndexOfPriceListId)
                    }
                    val _tmp_19: Uuid? = dao.converters.stringToUuid(_tmpPriceListId)
                    if (_tmp_19 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    }
                    _tmp_18 = PriceListId(_tmp_19)
                    _tmp_17 = _tmp_18
                }
                // Both timestamps are required and are converted from text by stringToInstant.
                val _tmp_20: Instant?
                val _tmpCreatedAt: String?
                if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                    _tmpCreatedAt = null
                } else {
                    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                }
                _tmp_20 = dao.converters.stringToInstant(_tmpCreatedAt)
                if (_tmp_20 == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                }
                val _tmp_21: Instant?
                val _tmpModifiedAt: String?
                if (_stmt.isNull(_columnIndexOfModifiedAt)) {
                    _tmpModifiedAt = null
                } else {
                    _tmpModifiedAt = _stmt.getText(_columnIndexOfModifiedAt)
                }
                _tmp_21 = dao.converters.stringToInstant(_tmpModifiedAt)
                if (_tmp_21 == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                }
                val _tmp_22: Uuid?
                val _tmpActiveDeviceId: String?
                if (_stmt.isNull(_columnIndexOfActiveDeviceId)) {
                    _tmpActiveDeviceId = null
                } else {
                    _tmpActiveDeviceId = _stmt.getText(_columnIndexOfActiveDeviceId)
                }
                // The active device id uses its own converter and is not checked, so a null result
                // is passed on as a null device.
                _tmp_22 = dao.converters.stringToDeviceUuid(_tmpActiveDeviceId)
                // The arguments are positional, so their order must match TicketEntity's
                // constructor parameters exactly. The last one is always null here.
                _tmpEntity =
                    TicketEntity(
                        _tmp,
                        _tmp_2,
                        _tmp_4,
                        _tmpSerialNumber,
                        _tmpTentativeSerialNumber,
                        _tmp_6,
                        _tmp_7,
                        _tmpDescription,
                        _tmp_8,
                        _tmp_11,
                        _tmp_14,
                        _tmp_17,
                        _tmp_20,
                        _tmp_21,
                        _tmp_22,
                        null,
                    )

                // getValue throws only for a missing key, and the first pass put every scanned id
                // into this map. The list returned is the same object that loadLines filled.
                val _lines: MutableList<TicketLineEntityOld> =
                    linesByTicketId.getValue(_stmt.getText(_columnIndexOfId))

                val _driverId: String?
                if (_stmt.isNull(_columnIndexOfDriverId)) {
                    _driverId = null
                } else {
                    _driverId = _stmt.getText(_columnIndexOfDriverId)
                }
                // The driver is looked up with the same raw text that was registered as a key in
                // the first pass. It is null when the row has no driver id or when the loader left
                // that entry null.
                val _tmp_23: CustomerEntity? =
                    if (_driverId == null) {
                        null
                    } else {
                        driversById[_driverId]
                    }

                val _vehicleId: String?
                if (_stmt.isNull(_columnIndexOfVehicleId)) {
                    _vehicleId = null
                } else {
                    _vehicleId = _stmt.getText(_columnIndexOfVehicleId)
                }
                // Vehicle lookup follows the same rule: a NULL column or an unfilled entry gives
                // null.
                val _tmp_24: VehicleEntity? =
                    if (_vehicleId == null) {
                        null
                    } else {
                        vehiclesById[_vehicleId]
                    }

                val _vendorId: String?
                if (_stmt.isNull(_columnIndexOfVendorId)) {
                    _vendorId = null
                } else {
                    _vendorId = _stmt.getText(_columnIndexOfVendorId)
                }
                // The vendor is taken from its own map, which was filled by the second
                // loadPartiesById call.
                val _tmp_25: CustomerEntity? =
                    if (_vendorId == null) {
                        null
                    } else {
                        vendorsById[_vendorId]
                    }

                // Attachments come from the list seeded in the first pass and filled by
                // loadAttachments. It is empty when the ticket has none.
                val _attachments: MutableList<AttachmentEntity> =
                    attachmentsByTicketId.getValue(_stmt.getText(_columnIndexOfId))

                val _priceListId: String?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _priceListId = null
                } else {
                    _priceListId = _stmt.getText(_columnIndexOfPriceListId)
                }
                // The price list resolves the same way as the other optional relations.
                val _tmp_26: PriceListEntity? =
                    if (_priceListId == null) {
                        null
                    } else {
                        priceListsById[_priceListId]
                    }

                // Returning from inside try still runs the finally block, so the statement is
                // closed before the caller gets the result.
                return TicketWithDetails(
                    ticket = _tmpEntity,
                    lines = _lines,
                    driver = _tmp_23,
                    vehicle = _tmp_24,
                    vendor = _tmp_25,
                    attachments = _attachments,
                    priceList = _tmp_26,
                )
            } else {
                // An empty result, for example when no ticket matches the bound id, becomes an
                // IllegalStateException instead of a null return.
                error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dortano.offline.database.cache.model.PopulatedTicket'.")
            }
        } finally {
            // Closing in finally releases the statement whether the method returns, hits error(),
            // or a loader throws.
            _stmt.close()
        }
    }
}
