/*
 * Loads one ticket row by its id, together with its groups, driver, vehicle, vendor, weight
 * entries and price list, and returns them as one TicketWithDetails. The class is itself a suspend
 * function of a SQLiteConnection: it prepares the given SQL, binds the converted ticket id and
 * finds each column by name. It then reads the result twice. A first pass gathers the keys of
 * related rows into maps, the statement is reset, the TicketDao2 fetch helpers fill those maps in
 * bulk, and a second pass builds the entity from the first row and looks up its relations. The
 * statement is closed on every exit, including errors.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity2
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketGroupEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import com.dortano.offline.database.cache.model.WeightEntryEntity
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds the query text, the DAO whose converters and fetch helpers it uses, and the id bound into
 * the query. Each call prepares and closes its own statement and keeps no state between calls, so
 * one instance can be invoked more than once.
 */
internal class PopulatedTicketQuery(
	private val sql: String,
	private val ticketDao: TicketDao2,
	private val ticketId: TicketId,
) : suspend (SQLiteConnection) -> TicketWithDetails {
	override suspend fun invoke(connection: SQLiteConnection): TicketWithDetails {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			// Only parameter 1 is bound. SQLite parameter indexes start at 1, so the SQL's first
			// placeholder receives the ticket id.
			val _argIndex: Int = 1
			val _tmp: String? = ticketDao.converters.fromTicketId(ticketId)
			// A null from the converter is bound as SQL NULL instead of leaving the parameter
			// unbound.
			if (_tmp == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindText(_argIndex, _tmp)
			}
			// Columns are located by name, so their order in the SQL's select list does not
			// matter. A missing column throws here, before any row is read.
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
			// One-to-many relations (groups, entries) are keyed by the ticket id and hold lists.
			// One-to-one relations are keyed by the foreign key's text and start with a null
			// value, which marks a key whose row has not been loaded yet.
			val _collectionGroups:
					MutableMap<String, MutableList<TicketGroupEntity>> =
				mutableMapOf()
			val _collectionDriver:
					MutableMap<String, CustomerEntity2?> =
				mutableMapOf()
			val _collectionVehicle:
					MutableMap<String, VehicleEntity?> =
				mutableMapOf()
			val _collectionVendor:
					MutableMap<String, CustomerEntity2?> =
				mutableMapOf()
			val _collectionEntries:
					MutableMap<String, MutableList<WeightEntryEntity>> =
				mutableMapOf()
			val _collectionPriceList:
					MutableMap<String, PriceListEntity?> =
				mutableMapOf()
			// Collect the keys of all related rows first so the relations can be loaded in bulk
			while (_stmt.step()) {
				// The ticket id is read as non-null text here, because it is the key of both
				// list-valued maps.
				val _tmpKey: String = _stmt.getText(_columnIndexOfId)
				// The containsKey check keeps an existing list instead of replacing it, so
				// repeated rows with the same id share one list.
				if (!_collectionGroups.containsKey(_tmpKey)) {
					_collectionGroups.put(_tmpKey, ArrayList())
				}
				val _tmpKey_1: String? =
					if (_stmt.isNull(_columnIndexOfDriverId)) {
						null
					} else {
						_stmt.getText(_columnIndexOfDriverId)
					}
				// A NULL foreign key adds no entry, so a ticket without a driver requests no
				// customer row.
				if (_tmpKey_1 != null) {
					_collectionDriver.put(_tmpKey_1, null)
				}
				val _tmpKey_2: String? =
					if (_stmt.isNull(_columnIndexOfVehicleId)) {
						null
					} else {
						_stmt.getText(_columnIndexOfVehicleId)
					}
				if (_tmpKey_2 != null) {
					_collectionVehicle.put(_tmpKey_2, null)
				}
				val _tmpKey_3: String? =
					if (_stmt.isNull(_columnIndexOfVendorId)) {
						null
					} else {
						_stmt.getText(_columnIndexOfVendorId)
					}
				if (_tmpKey_3 != null) {
					// Vendors go into their own map even though they are customers, so a driver
					// and a vendor with the same id still resolve separately.
					_collectionVendor.put(_tmpKey_3, null)
				}
				// The same id column seeds the entries map, with its own empty list per ticket.
				val _tmpKey_4: String = _stmt.getText(_columnIndexOfId)
				if (!_collectionEntries.containsKey(_tmpKey_4)) {
					_collectionEntries.put(_tmpKey_4, ArrayList())
				}
				val _tmpKey_5: String? =
					if (_stmt.isNull(_columnIndexOfPriceListId)) {
						null
					} else {
						_stmt.getText(_columnIndexOfPriceListId)
					}
				if (_tmpKey_5 != null) {
					_collectionPriceList.put(_tmpKey_5, null)
				}
			}
			// Reset rewinds the statement so the second pass steps from the first row again. The
			// bound ticket id stays in place, so the same rows come back.
			_stmt.reset()
			// The fetch helpers receive the maps built above. The second pass reads whatever
			// values the maps hold afterwards, so a key still mapped to null yields a null
			// relation.
			ticketDao.fetchGroups(connection, _collectionGroups)
			ticketDao.fetchCustomers(connection, _collectionDriver)
			ticketDao.fetchVehicles(connection, _collectionVehicle)
			// The vendor map goes through the same customer helper as the driver map, but
			// separately, so each relation reads from its own map.
			ticketDao.fetchCustomers(connection, _collectionVendor)
			ticketDao.fetchEntries(connection, _collectionEntries)
			ticketDao.fetchPriceLists(connection, _collectionPriceList)
			val _result: TicketWithDetails
			// Only the first row is turned into a result. If the query returned no rows, the else
			// branch raises an error instead of returning null.
			if (_stmt.step()) {
				val _tmpId: TicketId
				val _tmp_1: String?
				if (_stmt.isNull(_columnIndexOfId)) {
					_tmp_1 = null
				} else {
					_tmp_1 = _stmt.getText(_columnIndexOfId)
				}
				// Required ids go through toUuid. A NULL column or a text the converter maps to
				// null makes error throw IllegalStateException.
				val _tmp_2: Uuid? = ticketDao.converters.toUuid(_tmp_1)
				if (_tmp_2 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpId = TicketId(_tmp_2)
				}
				val _tmpAccountId: AccountId
				val _tmp_3: String?
				if (_stmt.isNull(_columnIndexOfAccountId)) {
					_tmp_3 = null
				} else {
					_tmp_3 = _stmt.getText(_columnIndexOfAccountId)
				}
				val _tmp_4: Uuid? = ticketDao.converters.toUuid(_tmp_3)
				if (_tmp_4 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpAccountId = AccountId(_tmp_4)
				}
				val _tmpLocationId: LocationId
				val _tmp_5: String?
				if (_stmt.isNull(_columnIndexOfLocationId)) {
					_tmp_5 = null
				} else {
					_tmp_5 = _stmt.getText(_columnIndexOfLocationId)
				}
				val _tmp_6: Uuid? = ticketDao.converters.toUuid(_tmp_5)
				if (_tmp_6 == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpLocationId = LocationId(_tmp_6)
				}
				val _tmpSerialNumber: Int?
				if (_stmt.isNull(_columnIndexOfSerialNumber)) {
					_tmpSerialNumber = null
				} else {
					// The column is read as a 64-bit integer and narrowed with toInt, which keeps
					// only the low 32 bits. For example, 4294967297 becomes 1.
					_tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
				}
				val _tmpTentativeSerialNumber: Int?
				if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
					_tmpTentativeSerialNumber = null
				} else {
					_tmpTentativeSerialNumber =
						_stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
				}
				val _tmpCurrency: Currency?
				val _tmp_7: String?
				if (_stmt.isNull(_columnIndexOfCurrency)) {
					_tmp_7 = null
				} else {
					_tmp_7 = _stmt.getText(_columnIndexOfCurrency)
				}
				// Currency is required. Whether the column is NULL or the converter cannot map its
				// text, a null result fails the load.
				_tmpCurrency = ticketDao.converters.toCurrency(_tmp_7)
				if (_tmpCurrency == null) {
					error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
				}
				val _tmpStatus: TicketStatus
				val _tmp_8: String?
				if (_stmt.isNull(_columnIndexOfStatus)) {
					_tmp_8 = null
				} else {
					_tmp_8 = _stmt.getText(_columnIndexOfStatus)
				}
				val _tmp_9: TicketStatus? = ticketDao.converters.toTicketStatus(_tmp_8)
				if (_tmp_9 == null) {
					error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
				} else {
					_tmpStatus = _tmp_9
				}
				val _tmpDescription: String?
				if (_stmt.isNull(_columnIndexOfDescription)) {
					_tmpDescription = null
				} else {
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
				}
				// Optional foreign keys stay null when the column is NULL. A non-NULL text that
				// the converter cannot turn into a Uuid still raises an error.
				val _tmpVendorId: CustomerId?
				if (_stmt.isNull(_columnIndexOfVendorId)) {
					_tmpVendorId = null
				} else {
					val _tmp_10: Uuid?
					val _tmp_11: String?
					if (_stmt.isNull(_columnIndexOfVendorId)) {
						_tmp_11 = null
					} else {
						_tmp_11 = _stmt.getText(_columnIndexOfVendorId)
					}
					_tmp_10 = ticketDao.converters.toUuid(_tmp_11)
					if (_tmp_10 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpVendorId = CustomerId(_tmp_10)
					}
				}
				val _tmpDriverId: CustomerId?
				if (_stmt.isNull(_columnIndexOfDriverId)) {
					_tmpDriverId = null
				} else {
					val _tmp_12: Uuid?
					val _tmp_13: String?
					if (_stmt.isNull(_columnIndexOfDriverId)) {
						_tmp_13 = null
					} else {
						_tmp_13 = _stmt.getText(_columnIndexOfDriverId)
					}
					_tmp_12 = ticketDao.converters.toUuid(_tmp_13)
					if (_tmp_12 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpDriverId = CustomerId(_tmp_12)
					}
				}
				val _tmpVehicleId: VehicleId?
				if (_stmt.isNull(_columnIndexOfVehicleId)) {
					_tmpVehicleId = null
				} else {
					val _tmp_14: Uuid?
					val _tmp_15: String?
					if (_stmt.isNull(_columnIndexOfVehicleId)) {
						_tmp_15 = null
					} else {
						_tmp_15 = _stmt.getText(_columnIndexOfVehicleId)
					}
					_tmp_14 = ticketDao.converters.toUuid(_tmp_15)
					if (_tmp_14 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpVehicleId = VehicleId(_tmp_14)
					}
				}
				val _tmpPriceListId: PriceListId?
				if (_stmt.isNull(_columnIndexOfPriceListId)) {
					_tmpPriceListId = null
				} else {
					val _tmp_16: Uuid?
					val _tmp_17: String?
					if (_stmt.isNull(_columnIndexOfPriceListId)) {
						_tmp_17 = null
					} else {
						_tmp_17 = _stmt.getText(_columnIndexOfPriceListId)
					}
					_tmp_16 = ticketDao.converters.toUuid(_tmp_17)
					if (_tmp_16 == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmpPriceListId = PriceListId(_tmp_16)
					}
				}
				val _tmpCreatedAt: Instant
				val _tmp_18: String?
				if (_stmt.isNull(_columnIndexOfCreatedAt)) {
					_tmp_18 = null
				} else {
					_tmp_18 = _stmt.getText(_columnIndexOfCreatedAt)
				}
				val _tmp_19: Instant? = ticketDao.converters.toInstant(_tmp_18)
				if (_tmp_19 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					_tmpCreatedAt = _tmp_19
				}
				val _tmpModifiedAt: Instant
				val _tmp_20: String?
				if (_stmt.isNull(_columnIndexOfModifiedAt)) {
					_tmp_20 = null
				} else {
					_tmp_20 = _stmt.getText(_columnIndexOfModifiedAt)
				}
				val _tmp_21: Instant? = ticketDao.converters.toInstant(_tmp_20)
				if (_tmp_21 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					_tmpModifiedAt = _tmp_21
				}
				val _tmpActiveDeviceId: Uuid?
				val _tmp_22: String?
				if (_stmt.isNull(_columnIndexOfActiveDeviceId)) {
					_tmp_22 = null
				} else {
					_tmp_22 = _stmt.getText(_columnIndexOfActiveDeviceId)
				}
				// The active device id is the only converted value taken without a null check, so
				// a null from toDeviceUuid passes straight into the entity.
				_tmpActiveDeviceId = ticketDao.converters.toDeviceUuid(_tmp_22)
				// The entity carries the raw foreign-key ids. The loaded related rows are attached
				// separately in the wrapper below.
				val _item =
					TicketEntity(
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
						activeDeviceId = _tmpActiveDeviceId,
					)
				// getValue throws if the key is absent. The first pass added this id, so the
				// lookup normally finds its list, which is empty when no groups were attached.
				val _tmpGroupsKey: String = _stmt.getText(_columnIndexOfId)
				val _tmpGroups: List<TicketGroupEntity> =
					_collectionGroups.getValue(_tmpGroupsKey)
				val _tmpDriverKey: String?
				if (_stmt.isNull(_columnIndexOfDriverId)) {
					_tmpDriverKey = null
				} else {
					_tmpDriverKey = _stmt.getText(_columnIndexOfDriverId)
				}
				// Map get returns null both for a key whose placeholder was never filled and for a
				// key that is not in the map. Either way the driver is reported as absent.
				val _tmpDriver: CustomerEntity2?
				if (_tmpDriverKey != null) {
					_tmpDriver = _collectionDriver.get(_tmpDriverKey)
				} else {
					_tmpDriver = null
				}
				val _tmpVehicleKey: String?
				if (_stmt.isNull(_columnIndexOfVehicleId)) {
					_tmpVehicleKey = null
				} else {
					_tmpVehicleKey = _stmt.getText(_columnIndexOfVehicleId)
				}
				val _tmpVehicle: VehicleEntity?
				if (_tmpVehicleKey != null) {
					_tmpVehicle = _collectionVehicle.get(_tmpVehicleKey)
				} else {
					_tmpVehicle = null
				}
				val _tmpVendorKey: String?
				if (_stmt.isNull(_columnIndexOfVendorId)) {
					_tmpVendorKey = null
				} else {
					_tmpVendorKey = _stmt.getText(_columnIndexOfVendorId)
				}
				val _tmpVendor: CustomerEntity2?
				if (_tmpVendorKey != null) {
					_tmpVendor = _collectionVendor.get(_tmpVendorKey)
				} else {
					_tmpVendor = null
				}
				// Entries are looked up the same way as groups, by the ticket id seeded in the
				// first pass.
				val _tmpEntriesKey: String = _stmt.getText(_columnIndexOfId)
				val _tmpEntries: List<WeightEntryEntity> =
					_collectionEntries.getValue(_tmpEntriesKey)
				val _tmpPriceListKey: String?
				if (_stmt.isNull(_columnIndexOfPriceListId)) {
					_tmpPriceListKey = null
				} else {
					_tmpPriceListKey = _stmt.getText(_columnIndexOfPriceListId)
				}
				val _tmpPriceList: PriceListEntity?
				if (_tmpPriceListKey != null) {
					// A price list key that no row was loaded for gives a null price list, even
					// though the ticket entity still carries the id.
					_tmpPriceList = _collectionPriceList.get(_tmpPriceListKey)
				} else {
					_tmpPriceList = null
				}
				// The wrapper combines the entity with the relation values just looked up from the
				// maps.
				_result =
					TicketWithDetails(
						ticket = _item,
						groups = _tmpGroups,
						driver = _tmpDriver,
						vehicle = _tmpVehicle,
						vendor = _tmpVendor,
						entries = _tmpEntries,
						priceList = _tmpPriceList,
					)
			} else {
				// An empty result is an error here, so callers of this query receive either a
				// populated ticket or an exception.
				error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dortano.offline.database.cache.model.PopulatedTicket'.")
			}
			return _result
		} finally {
			// Closing in finally releases the statement even when binding, a column lookup, a
			// fetch helper or a converter check throws.
			_stmt.close()
		}
	}
}
