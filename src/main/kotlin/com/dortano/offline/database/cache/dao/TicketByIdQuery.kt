/*
 * Loads one ticket and its related records by running a prepared query and reading its rows in two
 * passes over the same statement. The first pass only collects keys into six maps: the ticket id
 * for lines and attachments, and the driver, vehicle, vendor and price-list ids for the single
 * related records. The maps then go to the dao's loaders, which fill them using the same
 * connection. The statement is then reset and stepped again, and only the first row is turned into
 * a TicketEntity and wrapped with the related values read back from the maps. The order is fixed:
 * collect the keys, reset, load, step again.
 */
package com.dortano.offline.database.cache.dao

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

// Loads a single ticket by id together with its related lines, customers, vehicle,
// attachments and price list.
internal class TicketByIdQuery(
	private val _sql: String,
	private val dao: TicketDao_Impl,
	private val ticketId: Uuid,
) {
	/**
	 * Returns null when the query yields no row. Otherwise it returns the first row with its
	 * details, and any later rows only add keys to the loader maps. The statement is closed in the
	 * finally block on every path, including when a required column cannot be converted and an
	 * IllegalStateException is thrown.
	 */
	suspend fun execute(_connection: SQLiteConnection): TicketWithDetails? {
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			val _argIndex: Int = 1
			// The ticket id is the only parameter, bound at index 1. If the converter returns null
			// for it, NULL is bound instead of text.
			val _tmp: String? = with(dao.converters) { ticketIdToText(TicketId(ticketId)) }
			if (_tmp == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindText(_argIndex, _tmp)
			}
			// getColumnIndexOrThrow throws when a column name is not in the result set, so _sql
			// must select all fifteen of these columns by these exact names. Each index is looked
			// up once and reused in both passes.
			val _stmtIndexId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _stmtIndexAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
			val _stmtIndexLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
			val _stmtIndexSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serial_number")
			val _stmtIndexTentativeSerialNumber: Int = getColumnIndexOrThrow(_stmt,
					"tentative_serial_number")
			val _stmtIndexCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
			val _stmtIndexStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _stmtIndexDescription: Int = getColumnIndexOrThrow(_stmt, "description")
			val _stmtIndexVendorId: Int = getColumnIndexOrThrow(_stmt, "vendor_id")
			val _stmtIndexDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
			val _stmtIndexVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicle_id")
			val _stmtIndexPriceListId: Int = getColumnIndexOrThrow(_stmt, "price_list_id")
			val _stmtIndexCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
			val _stmtIndexModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
			val _stmtIndexActiveDeviceId: Int = getColumnIndexOrThrow(_stmt, "active_device_id")
			// Every map is keyed by the text form of an id. The list maps get an empty list per
			// ticket id, and the loaders add to it. The single-value maps hold a null placeholder
			// per foreign id until a loader replaces it.
			val _collectionLines: MutableMap<String, MutableList<ItemRelation>> =
					mutableMapOf<String, MutableList<ItemRelation>>()
			val _collectionCustomers: MutableMap<String, CustomerEntity?> =
					mutableMapOf<String, CustomerEntity?>()
			val _collectionVehicles: MutableMap<String, VehicleEntity?> =
					mutableMapOf<String, VehicleEntity?>()
			val _collectionVendors: MutableMap<String, CustomerEntity?> =
					mutableMapOf<String, CustomerEntity?>()
			val _collectionAttachments: MutableMap<String, MutableList<PictureEntity>> =
					mutableMapOf<String, MutableList<PictureEntity>>()
			val _collectionPriceLists: MutableMap<String, PriceListEntity?> =
					mutableMapOf<String, PriceListEntity?>()
			// This first pass reads no ticket fields. It only records which keys the loaders must
			// look up, for every row the query returns.
			while (_stmt.step()) {
				val _key: String
				// The id is read without a null check here, so this pass relies on the id column
				// being non-null.
				_key = _stmt.getText(_stmtIndexId)
				// An empty list is created up front, so a ticket with no lines still has an entry.
				// Without it, the getValue lookup in the second pass would throw
				// NoSuchElementException. The containsKey check keeps the existing list when the
				// same id appears again.
				if (!_collectionLines.containsKey(_key)) {
					_collectionLines.put(_key, mutableListOf<ItemRelation>())
				}
				val _key_1: String?
				if (_stmt.isNull(_stmtIndexDriverId)) {
					_key_1 = null
				} else {
					_key_1 = _stmt.getText(_stmtIndexDriverId)
				}
				// Only rows with a driver are added. The null value marks the key as still to be
				// loaded.
				if (_key_1 != null) {
					_collectionCustomers.put(_key_1, null)
				}
				val _key_2: String?
				if (_stmt.isNull(_stmtIndexVehicleId)) {
					_key_2 = null
				} else {
					_key_2 = _stmt.getText(_stmtIndexVehicleId)
				}
				if (_key_2 != null) {
					_collectionVehicles.put(_key_2, null)
				}
				val _key_3: String?
				if (_stmt.isNull(_stmtIndexVendorId)) {
					_key_3 = null
				} else {
					_key_3 = _stmt.getText(_stmtIndexVendorId)
				}
				if (_key_3 != null) {
					_collectionVendors.put(_key_3, null)
				}
				val _key_4: String
				_key_4 = _stmt.getText(_stmtIndexId)
				// This works the same way as the lines map: each ticket id gets an empty
				// attachment list that loadAttachments can add to.
				if (!_collectionAttachments.containsKey(_key_4)) {
					_collectionAttachments.put(_key_4, mutableListOf<PictureEntity>())
				}
				val _key_5: String?
				if (_stmt.isNull(_stmtIndexPriceListId)) {
					_key_5 = null
				} else {
					_key_5 = _stmt.getText(_stmtIndexPriceListId)
				}
				if (_key_5 != null) {
					_collectionPriceLists.put(_key_5, null)
				}
			}
			// Reset rewinds the statement so the step further down reads the first row again. Only
			// reset is called here, not clearBindings, so the bound ticket id is kept for that
			// second read.
			_stmt.reset()
			// The loaders run only after the first pass, so each one receives the full set of
			// keys. Their results are read back from these same maps below, so each loader has to
			// store what it finds into the map it is given.
			dao.loadLines(_connection, _collectionLines)
			dao.loadCustomers(_connection, _collectionCustomers)
			dao.loadVehicles(_connection, _collectionVehicles)
			// Vendors use the same customer loader as drivers but their own map. A customer who is
			// both vendor and driver is therefore loaded into each map separately.
			dao.loadCustomers(_connection, _collectionVendors)
			dao.loadAttachments(_connection, _collectionAttachments)
			dao.loadPriceLists(_connection, _collectionPriceLists)
			// Only one row is mapped. If the statement has no row on this step, the method returns
			// null after the loaders have already run with empty maps.
			if (_stmt.step()) {
				val _tmpUuid: Uuid
				val _tmp_1: String?
				if (_stmt.isNull(_stmtIndexId)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getText(_stmtIndexId)
				}
				// The converter receives possibly null text. For a required field like this one, a
				// null result is turned into an IllegalStateException naming the expected type.
				// Account, location, currency, status and both timestamps follow the same pattern.
				val _tmp_2: Uuid? = with(dao.converters) { textToUuid(_tmp_1) }
				if (_tmp_2 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpUuid = _tmp_2
				}
				val ticketUuid: TicketId = TicketId(_tmpUuid)
				val accountUuid: AccountId
				val _tmpUuid_1: Uuid
				val _tmp_3: String?
				if (_stmt.isNull(_stmtIndexAccountId)) {
					_tmp_3 = null
				} else {
					_tmp_3 = _stmt.getText(_stmtIndexAccountId)
				}
				val _tmp_4: Uuid? = with(dao.converters) { textToUuid(_tmp_3) }
				if (_tmp_4 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpUuid_1 = _tmp_4
				}
				accountUuid = AccountId(_tmpUuid_1)
				val locationUuid: LocationId
				val _tmpUuid_2: Uuid
				val _tmp_5: String?
				if (_stmt.isNull(_stmtIndexLocationId)) {
					_tmp_5 = null
				} else {
					_tmp_5 = _stmt.getText(_stmtIndexLocationId)
				}
				val _tmp_6: Uuid? = with(dao.converters) { textToUuid(_tmp_5) }
				if (_tmp_6 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpUuid_2 = _tmp_6
				}
				locationUuid = LocationId(_tmpUuid_2)
				val serialNumber: Int?
				if (_stmt.isNull(_stmtIndexSerialNumber)) {
					serialNumber = null
				} else {
					// The integer is read as a Long and narrowed with toInt, which keeps only the
					// low 32 bits. For example, a stored 2147483648 becomes -2147483648.
					serialNumber = _stmt.getLong(_stmtIndexSerialNumber).toInt()
				}
				val tentativeSerialNumber: Int?
				if (_stmt.isNull(_stmtIndexTentativeSerialNumber)) {
					tentativeSerialNumber = null
				} else {
					tentativeSerialNumber = _stmt.getLong(_stmtIndexTentativeSerialNumber).toInt()
				}
				val currency: Currency
				val _tmp_7: String?
				if (_stmt.isNull(_stmtIndexCurrency)) {
					_tmp_7 = null
				} else {
					_tmp_7 = _stmt.getText(_stmtIndexCurrency)
				}
				val _tmp_8: Currency? = with(dao.converters) { textToCurrency(_tmp_7) }
				if (_tmp_8 == null) {
					error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
				} else {
					currency = _tmp_8
				}
				val status: TicketStatus
				val _tmp_9: String?
				if (_stmt.isNull(_stmtIndexStatus)) {
					_tmp_9 = null
				} else {
					_tmp_9 = _stmt.getText(_stmtIndexStatus)
				}
				val _tmp_10: TicketStatus? = with(dao.converters) { textToStatus(_tmp_9) }
				if (_tmp_10 == null) {
					error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
				} else {
					status = _tmp_10
				}
				val description: String?
				if (_stmt.isNull(_stmtIndexDescription)) {
					description = null
				} else {
					description = _stmt.getText(_stmtIndexDescription)
				}
				// A NULL vendor column gives a null vendor id. A non-null column whose text the
				// converter cannot turn into a Uuid still throws, like the required fields do.
				val vendorUuid: CustomerId?
				if (_stmt.isNull(_stmtIndexVendorId)) {
					vendorUuid = null
				} else {
					val _tmpUuid_3: Uuid
					val _tmp_12: String?
					if (_stmt.isNull(_stmtIndexVendorId)) {
						_tmp_12 = null
					} else {
						_tmp_12 = _stmt.getText(_stmtIndexVendorId)
					}
					val _tmp_13: Uuid? = with(dao.converters) { textToUuid(_tmp_12) }
					if (_tmp_13 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpUuid_3 = _tmp_13
					}
					vendorUuid = CustomerId(_tmpUuid_3)
				}
				val driverUuid: CustomerId?
				if (_stmt.isNull(_stmtIndexDriverId)) {
					driverUuid = null
				} else {
					val _tmpUuid_4: Uuid
					val _tmp_15: String?
					if (_stmt.isNull(_stmtIndexDriverId)) {
						_tmp_15 = null
					} else {
						_tmp_15 = _stmt.getText(_stmtIndexDriverId)
					}
					val _tmp_16: Uuid? = with(dao.converters) { textToUuid(_tmp_15) }
					if (_tmp_16 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpUuid_4 = _tmp_16
					}
					driverUuid = CustomerId(_tmpUuid_4)
				}
				val vehicleUuid: VehicleId?
				if (_stmt.isNull(_stmtIndexVehicleId)) {
					vehicleUuid = null
				} else {
					val _tmpUuid_5: Uuid
					val _tmp_18: String?
					if (_stmt.isNull(_stmtIndexVehicleId)) {
						_tmp_18 = null
					} else {
						_tmp_18 = _stmt.getText(_stmtIndexVehicleId)
					}
					val _tmp_19: Uuid? = with(dao.converters) { textToUuid(_tmp_18) }
					if (_tmp_19 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpUuid_5 = _tmp_19
					}
					vehicleUuid = VehicleId(_tmpUuid_5)
				}
				val priceListUuid: PriceListId?
				if (_stmt.isNull(_stmtIndexPriceListId)) {
					priceListUuid = null
				} else {
					val _tmpUuid_6: Uuid
					val _tmp_21: String?
					if (_stmt.isNull(_stmtIndexPriceListId)) {
						_tmp_21 = null
					} else {
						_tmp_21 = _stmt.getText(_stmtIndexPriceListId)
					}
					val _tmp_22: Uuid? = with(dao.converters) { textToUuid(_tmp_21) }
					if (_tmp_22 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpUuid_6 = _tmp_22
					}
					priceListUuid = PriceListId(_tmpUuid_6)
				}
				val createdAt: Instant
				val _tmp_23: String?
				if (_stmt.isNull(_stmtIndexCreatedAt)) {
					_tmp_23 = null
				} else {
					_tmp_23 = _stmt.getText(_stmtIndexCreatedAt)
				}
				val _tmp_24: Instant? = with(dao.converters) { textToInstant(_tmp_23) }
				if (_tmp_24 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					createdAt = _tmp_24
				}
				val modifiedAt: Instant
				val _tmp_25: String?
				if (_stmt.isNull(_stmtIndexModifiedAt)) {
					_tmp_25 = null
				} else {
					_tmp_25 = _stmt.getText(_stmtIndexModifiedAt)
				}
				val _tmp_26: Instant? = with(dao.converters) { textToInstant(_tmp_25) }
				if (_tmp_26 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					modifiedAt = _tmp_26
				}
				val activeDeviceId: DeviceId?
				val _tmp_27: String?
				if (_stmt.isNull(_stmtIndexActiveDeviceId)) {
					_tmp_27 = null
				} else {
					_tmp_27 = _stmt.getText(_stmtIndexActiveDeviceId)
				}
				// The active device is optional, so the converter's result is used directly, and
				// null text is not treated as an error here.
				activeDeviceId = with(dao.converters) { textToDeviceId(_tmp_27) }
				val _result: TicketEntity = TicketEntity(id = ticketUuid, accountId = accountUuid,
						locationId = locationUuid, serialNumber = serialNumber,
						tentativeSerialNumber = tentativeSerialNumber, currency = currency, status =
						status, description = description, vendorId = vendorUuid, driverId =
						driverUuid, vehicleId = vehicleUuid, priceListId = priceListUuid,
						createdAt = createdAt, modifiedAt = modifiedAt, activeDeviceId =
						activeDeviceId)
				val _tmpLinesCollection: MutableList<ItemRelation>
				val _key_6: String
				// The relation lookups read the key columns again from the current row. Because
				// the first pass saw this same row, the list maps are sure to hold an entry for
				// its id.
				_key_6 = _stmt.getText(_stmtIndexId)
				_tmpLinesCollection = _collectionLines.getValue(_key_6)
				val _tmpDriverCollection: CustomerEntity?
				val _key_7: String?
				if (_stmt.isNull(_stmtIndexDriverId)) {
					_key_7 = null
				} else {
					_key_7 = _stmt.getText(_stmtIndexDriverId)
				}
				if (_key_7 != null) {
					// get returns whatever the customer loader left for this id. A key the loader
					// did not fill keeps its null placeholder, so the driver can be null even
					// though driver_id is set. The same holds for the vehicle, vendor and price
					// list.
					_tmpDriverCollection = _collectionCustomers.get(_key_7)
				} else {
					_tmpDriverCollection = null
				}
				val _tmpVehicleCollection: VehicleEntity?
				val _key_8: String?
				if (_stmt.isNull(_stmtIndexVehicleId)) {
					_key_8 = null
				} else {
					_key_8 = _stmt.getText(_stmtIndexVehicleId)
				}
				if (_key_8 != null) {
					_tmpVehicleCollection = _collectionVehicles.get(_key_8)
				} else {
					_tmpVehicleCollection = null
				}
				val _tmpVendorCollection: CustomerEntity?
				val _key_9: String?
				if (_stmt.isNull(_stmtIndexVendorId)) {
					_key_9 = null
				} else {
					_key_9 = _stmt.getText(_stmtIndexVendorId)
				}
				if (_key_9 != null) {
					_tmpVendorCollection = _collectionVendors.get(_key_9)
				} else {
					_tmpVendorCollection = null
				}
				val _tmpAttachmentsCollection: MutableList<PictureEntity>
				val _key_10: String
				_key_10 = _stmt.getText(_stmtIndexId)
				// getValue returns the same list instance the loader filled. The result therefore
				// shares that list rather than receiving a copy.
				_tmpAttachmentsCollection = _collectionAttachments.getValue(_key_10)
				val _tmpPriceListCollection: PriceListEntity?
				val _key_11: String?
				if (_stmt.isNull(_stmtIndexPriceListId)) {
					_key_11 = null
				} else {
					_key_11 = _stmt.getText(_stmtIndexPriceListId)
				}
				if (_key_11 != null) {
					_tmpPriceListCollection = _collectionPriceLists.get(_key_11)
				} else {
					_tmpPriceListCollection = null
				}
				// The related values are attached as they were loaded: lists may be empty, and the
				// single relations may be null either because the row had no key or because no
				// record was found for it.
				val _resultWithDetails: TicketWithDetails = TicketWithDetails(ticket = _result,
						lines = _tmpLinesCollection, driver = _tmpDriverCollection, vehicle =
						_tmpVehicleCollection, vendor = _tmpVendorCollection, attachments =
						_tmpAttachmentsCollection, priceList = _tmpPriceListCollection)
				return _resultWithDetails
			} else {
				return null
			}
		} finally {
			// The statement is closed only here. It stays open while the loaders run on the same
			// connection between the two passes.
			_stmt.close()
		}
	}
}
