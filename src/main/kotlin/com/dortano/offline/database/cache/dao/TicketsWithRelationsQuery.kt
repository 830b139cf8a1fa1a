/*
 * Runs a raw ticket query and turns each result row into a TicketWithDetails with its related rows
 * attached. invokeTyped prepares and binds the statement, then walks the rows once to gather
 * ticket, driver, vehicle, vendor and price list keys into maps, and passes each map to a loader
 * on the dao. It then rewinds the statement and walks the same rows again, building each
 * TicketEntity through dao.converters and looking the related values up in the filled maps. The
 * loads must run between the two passes, since the second pass only reads those maps.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.SQLiteStatementUtil
import androidx.sqlite.SQLiteConnection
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
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds the query to run and the dao whose converters and loaders it uses; both are fixed at
 * construction, so one instance always runs the same SQL with the same bindings.
 */
internal class TicketsWithRelationsQuery(
	private val rawQuery: RoomRawQuery,
	private val dao: TicketDao_Impl,
) {

	/**
	 * Returns one TicketWithDetails per row, in row order; an empty result gives an empty list,
	 * and the loaders are still called, with empty maps.
	 */
	suspend fun invokeTyped(connection: SQLiteConnection): List<TicketWithDetails> {
		val sql = rawQuery.sql

		val statement = connection.prepare(sql = sql)
		try {
			val bindingFunction = rawQuery.bindingFunction
			// Binds the query arguments before any step; reset below rewinds the cursor but, per
			// SQLite, keeps these bindings, so both passes see the same rows.
			bindingFunction(statement)

			// Each lookup throws if the result lacks the named column, so the SQL must select
			// every ticket column under these exact names.
			val idColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id")
			val accountIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "account_id")
			val locationIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "location_id")
			val serialNumberColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "serial_number")
			val tentativeSerialNumberColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tentative_serial_number")
			val currencyColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "currency")
			val statusColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "status")
			val descriptionColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "description")
			val vendorIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "vendor_id")
			val driverIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "driver_id")
			val vehicleIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "vehicle_id")
			val priceListIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "price_list_id")
			val createdAtColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "created_at")
			val modifiedAtColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "modified_at")
			val activeDeviceIdColumnIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "active_device_id")

			// Keyed by ticket id; every ticket gets an empty list here, so getValue in the second
			// pass finds an entry even for a ticket with no items.
			val multimap = mutableMapOf<String, MutableList<TicketPriceListItemEntity>>()
			// Driver and vendor both resolve to CustomerEntity2 but stay in separate maps,
			// multimap_1 here and multimap_3 below, so loadCustomers runs once for each.
			val multimap_1 = mutableMapOf<String, CustomerEntity2?>()
			val multimap_2 = mutableMapOf<String, VehicleEntity?>()
			val multimap_3 = mutableMapOf<String, CustomerEntity2?>()
			val multimap_4 = mutableMapOf<String, MutableList<TicketLinkWithTicket>>()
			val multimap_5 = mutableMapOf<String, PriceListEntity?>()

			// First pass: collect the keys of all related rows so they can be loaded in bulk.
			while (statement.step()) {
				val _tmpKey = statement.getText(idColumnIndex)
				multimap.getOrPut(_tmpKey) { mutableListOf() }

				val _tmpKey_1 = if (statement.isNull(driverIdColumnIndex)) null else statement.getText(driverIdColumnIndex)
				if (_tmpKey_1 != null) {
					// The null value is a placeholder, and the map key collapses duplicates: if
					// three tickets share driver id A, the loader gets A once. Tickets with no
					// driver add nothing.
					multimap_1.put(_tmpKey_1, null)
				}

				val _tmpKey_2 = if (statement.isNull(vehicleIdColumnIndex)) null else statement.getText(vehicleIdColumnIndex)
				if (_tmpKey_2 != null) {
					multimap_2.put(_tmpKey_2, null)
				}

				val _tmpKey_3 = if (statement.isNull(vendorIdColumnIndex)) null else statement.getText(vendorIdColumnIndex)
				if (_tmpKey_3 != null) {
					multimap_3.put(_tmpKey_3, null)
				}

				// Reads the same ticket id again, this time for the outbound links map, which also
				// gets an empty list for every ticket.
				val _tmpKey_4 = statement.getText(idColumnIndex)
				multimap_4.getOrPut(_tmpKey_4) { mutableListOf() }

				val _tmpKey_5 = if (statement.isNull(priceListIdColumnIndex)) null else statement.getText(priceListIdColumnIndex)
				if (_tmpKey_5 != null) {
					multimap_5.put(_tmpKey_5, null)
				}
			}

			// Rewinds to before the first row, so the second loop re-reads the same rows from the
			// start.
			statement.reset()

			// These loads run on the same connection and must finish before the second pass, which
			// only reads what they leave in the maps.
			dao.loadTicketGroups(connection, multimap)

			dao.loadCustomers(connection, multimap_1)

			dao.loadVehicles(connection, multimap_2)

			dao.loadCustomers(connection, multimap_3)

			dao.loadTicketLinks(connection, multimap_4)

			dao.loadPriceLists(connection, multimap_5)

			val _result = mutableListOf<TicketWithDetails>()

			while (statement.step()) {
				val _tmpId: TicketId
				val _tmpId_raw = if (statement.isNull(idColumnIndex)) null else statement.getText(idColumnIndex)
				// A NULL column and a null from parseUuid both reach error, which throws
				// IllegalStateException; the finally below still closes the statement.
				_tmpId = TicketId(value = dao.converters.parseUuid(_tmpId_raw) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))

				val _tmpAccountId: AccountId
				val _tmpAccountId_raw = if (statement.isNull(accountIdColumnIndex)) null else statement.getText(accountIdColumnIndex)
				_tmpAccountId = AccountId(value = dao.converters.parseUuid(_tmpAccountId_raw) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))

				val _tmpLocationId: LocationId
				val _tmpLocationId_raw = if (statement.isNull(locationIdColumnIndex)) null else statement.getText(locationIdColumnIndex)
				_tmpLocationId = LocationId(value = dao.converters.parseUuid(_tmpLocationId_raw) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))

				val _tmpSerialNumber: Int?
				if (statement.isNull(serialNumberColumnIndex)) {
					_tmpSerialNumber = null
				} else {
					// toInt keeps only the low 32 bits, so a stored 4294967297 reads as 1.
					_tmpSerialNumber = statement.getLong(serialNumberColumnIndex).toInt()
				}

				val _tmpTentativeSerialNumber: Int?
				if (statement.isNull(tentativeSerialNumberColumnIndex)) {
					_tmpTentativeSerialNumber = null
				} else {
					_tmpTentativeSerialNumber = statement.getLong(tentativeSerialNumberColumnIndex).toInt()
				}

				val _tmpCurrency: Currency
				val _tmpCurrency_raw = if (statement.isNull(currencyColumnIndex)) null else statement.getText(currencyColumnIndex)
				_tmpCurrency = dao.converters.parseCurrency(value = _tmpCurrency_raw) ?: error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")

				val _tmpStatus: TicketStatus
				val _tmpStatus_raw = if (statement.isNull(statusColumnIndex)) null else statement.getText(statusColumnIndex)
				_tmpStatus = dao.converters.parseStatus(value = _tmpStatus_raw) ?: error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")

				val _tmpDescription: String?
				if (statement.isNull(descriptionColumnIndex)) {
					_tmpDescription = null
				} else {
					_tmpDescription = statement.getText(descriptionColumnIndex)
				}

				val _tmpVendorId: CustomerId?
				if (statement.isNull(vendorIdColumnIndex)) {
					_tmpVendorId = null
				} else {
					// Vendor, driver, vehicle and price list ids are nullable columns, but a
					// non-NULL text that parseUuid maps to null still throws.
					_tmpVendorId = CustomerId(value = dao.converters.parseUuid(statement.getText(vendorIdColumnIndex)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
				}

				val _tmpDriverId: CustomerId?
				if (statement.isNull(driverIdColumnIndex)) {
					_tmpDriverId = null
				} else {
					_tmpDriverId = CustomerId(value = dao.converters.parseUuid(statement.getText(driverIdColumnIndex)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
				}

				val _tmpVehicleId: VehicleId?
				if (statement.isNull(vehicleIdColumnIndex)) {
					_tmpVehicleId = null
				} else {
					_tmpVehicleId = VehicleId(value = dao.converters.parseUuid(statement.getText(vehicleIdColumnIndex)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
				}

				val _tmpPriceListId: PriceListId?
				if (statement.isNull(priceListIdColumnIndex)) {
					_tmpPriceListId = null
				} else {
					_tmpPriceListId = PriceListId(value = dao.converters.parseUuid(statement.getText(priceListIdColumnIndex)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
				}

				val _tmpCreatedAt: Instant
				val _tmpCreatedAt_raw = if (statement.isNull(createdAtColumnIndex)) null else statement.getText(createdAtColumnIndex)
				_tmpCreatedAt = dao.converters.parseInstant(value = _tmpCreatedAt_raw) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")

				val _tmpModifiedAt: Instant
				val _tmpModifiedAt_raw = if (statement.isNull(modifiedAtColumnIndex)) null else statement.getText(modifiedAtColumnIndex)
				_tmpModifiedAt = dao.converters.parseInstant(value = _tmpModifiedAt_raw) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")

				val _tmpActiveDeviceId: Uuid?
				val _tmpActiveDeviceId_raw = if (statement.isNull(activeDeviceIdColumnIndex)) null else statement.getText(activeDeviceIdColumnIndex)
				// Unlike the other ids, the active device uses parseOptionalUuid and no error
				// call, so a null it returns is kept rather than thrown.
				_tmpActiveDeviceId = dao.converters.parseOptionalUuid(value = _tmpActiveDeviceId_raw)

				// tentativeWeighingId is not among the selected columns and is always set to null
				// here.
				val _tmpTicket = TicketEntity(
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
					tentativeWeighingId = null,
				)

				// getValue throws if the id is absent. The first pass created an entry for every
				// id, so this holds as long as the loader keeps those keys.
				val _tmpItems: List<TicketPriceListItemEntity> = multimap.getValue(statement.getText(idColumnIndex))

				val _tmpDriver: CustomerEntity2?
				val _tmpKey_6 = if (statement.isNull(driverIdColumnIndex)) null else statement.getText(driverIdColumnIndex)
				// get returns null both for an id the loader left as null and for a key absent
				// from the map, so either case gives a null driver rather than an error.
				_tmpDriver = if (_tmpKey_6 != null) {
					multimap_1.get(_tmpKey_6)
				} else {
					null
				}

				val _tmpVehicle: VehicleEntity?
				val _tmpKey_7 = if (statement.isNull(vehicleIdColumnIndex)) null else statement.getText(vehicleIdColumnIndex)
				_tmpVehicle = if (_tmpKey_7 != null) {
					multimap_2.get(_tmpKey_7)
				} else {
					null
				}

				val _tmpVendor: CustomerEntity2?
				val _tmpKey_8 = if (statement.isNull(vendorIdColumnIndex)) null else statement.getText(vendorIdColumnIndex)
				_tmpVendor = if (_tmpKey_8 != null) {
					multimap_3.get(_tmpKey_8)
				} else {
					null
				}

				// The same getValue rule as for items applies, relying on the empty list put in
				// for every ticket during the first pass.
				val _tmpOutboundLinks: List<TicketLinkWithTicket> = multimap_4.getValue(statement.getText(idColumnIndex))

				val _tmpPriceList: PriceListEntity?
				val _tmpKey_9 = if (statement.isNull(priceListIdColumnIndex)) null else statement.getText(priceListIdColumnIndex)
				_tmpPriceList = if (_tmpKey_9 != null) {
					multimap_5.get(_tmpKey_9)
				} else {
					null
				}

				val _item = TicketWithDetails(
					ticket = _tmpTicket,
					items = _tmpItems,
					driver = _tmpDriver,
					vehicle = _tmpVehicle,
					vendor = _tmpVendor,
					outboundLinks = _tmpOutboundLinks,
					priceList = _tmpPriceList,
				)

				_result.add(_item)
			}

			return _result
		} finally {
			// Closes the statement on every exit, including the exceptions thrown by the error
			// calls above.
			statement.close()
		}
	}

}
