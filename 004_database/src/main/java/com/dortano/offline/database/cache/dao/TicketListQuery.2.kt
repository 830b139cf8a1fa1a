package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerWithDetails
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketAttachmentEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity

/**
 * Reads a raw ticket query in two passes over one prepared statement. The first pass gathers
 * relation keys and the second maps each row, so each relation is loaded in bulk instead of once
 * per row.
 */
internal class TicketListQuery(
	private val query: RoomRawQuery,
	private val converters: TicketDaoImpl,
) {

	/** Executes the raw query against the given [connection] and returns the
	 *  list of [TicketWithDetails] loaded with all of their relations. */
	suspend fun invokeWithConnection(connection: SQLiteConnection): List<TicketWithDetails> {
		// The statement is closed by use when the block exits, including when a required column is
		// missing or a non-null value is null.
		connection.prepare(query.sql).use { statement ->
			query.bindingFunction(statement)

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Identify the columns we'll use to build the `TicketEntity`.
			//
			val idColumn = getColumnIndexOrThrow(statement, "id")
			// getColumnIndexOrThrow throws if the query does not select one of these columns. The
			// raw SQL must return every ticket column by these exact names.
			val accountIdColumn = getColumnIndexOrThrow(statement, "account_id")
			val locationIdColumn = getColumnIndexOrThrow(statement, "location_id")
			val serialNumberColumn = getColumnIndexOrThrow(statement, "serial_number")
			val tentativeSerialNumberColumn = getColumnIndexOrThrow(statement, "tentative_serial_number")
			val currencyColumn = getColumnIndexOrThrow(statement, "currency")
			val statusColumn = getColumnIndexOrThrow(statement, "status")
			val descriptionColumn = getColumnIndexOrThrow(statement, "description")
			val vendorIdColumn = getColumnIndexOrThrow(statement, "vendor_id")
			val driverIdColumn = getColumnIndexOrThrow(statement, "driver_id")
			val vehicleIdColumn = getColumnIndexOrThrow(statement, "vehicle_id")
			val priceListIdColumn = getColumnIndexOrThrow(statement, "price_list_id")
			val createdAtColumn = getColumnIndexOrThrow(statement, "created_at")
			val modifiedAtColumn = getColumnIndexOrThrow(statement, "modified_at")
			val activeDeviceIdColumn = getColumnIndexOrThrow(statement, "active_device_id")

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Build lookup collections for all of the key -> value rows that we need to load.
			//
			// Only the keys are collected here so that the related rows can be loaded in bulk afterwards.
			//
			val ticketById = mutableMapOf<String, MutableList<TicketEntity>>()
			val customerById = mutableMapOf<String, CustomerWithDetails?>()
			val vehicleById = mutableMapOf<String, VehicleEntity?>()
			// Vendors are kept apart from drivers even though both load through fillParties. A
			// party that is both driver and vendor is then fetched once for each role.
			val customerById2 = mutableMapOf<String, CustomerWithDetails?>()
			val attachmentsById = mutableMapOf<String, MutableList<TicketAttachmentEntity>>()
			val priceListById = mutableMapOf<String, PriceListEntity?>()
			while (statement.step()) {
				val idKey = statement.getText(idColumn)
				ticketById.getOrPut(idKey) { mutableListOf() }

				val customerIdKey = if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn)
				if (customerIdKey != null) {
					// Only the key is recorded, with a null placeholder. A duplicate driver id
					// across rows just overwrites the same entry, so each party is looked up once.
					customerById[customerIdKey] = null
				}
				val vehicleIdKey = if (statement.isNull(vehicleIdColumn)) null else statement.getText(vehicleIdColumn)
				if (vehicleIdKey != null) {
					vehicleById[vehicleIdKey] = null
				}
				val customerIdKey2 = if (statement.isNull(vendorIdColumn)) null else statement.getText(vendorIdColumn)
				if (customerIdKey2 != null) {
					customerById2[customerIdKey2] = null
				}
				val idKey2 = statement.getText(idColumn)
				attachmentsById.getOrPut(idKey2) { mutableListOf() }

				val priceListIdKey = if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn)
				if (priceListIdKey != null) {
					priceListById[priceListIdKey] = null
				}
			}
			// Rewinds the statement so the same result set can be stepped a second time. The first
			// pass only collected keys; the second pass builds the results once every relation map
			// has been filled.
			statement.reset()

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Fill the lookup collections with data from the database.
			//
			converters.fillTickets(connection, ticketById)
			converters.fillParties(connection, customerById)
			converters.fillVehicles(connection, vehicleById)
			// This is the same loader as for drivers, applied to the vendor keys gathered in the
			// first pass.
			converters.fillParties(connection, customerById2)
			converters.fillAttachments(connection, attachmentsById)
			converters.fillPriceLists(connection, priceListById)

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Assemble and return the `TicketWithDetails` objects.
			//
			return buildList {
				while (statement.step()) {
					// A NULL id, account, location, currency, status or timestamp makes error
					// throw, which aborts the whole list.
					val item0 = (if (statement.isNull(idColumn)) null else statement.getText(idColumn))
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { TicketId(it) }
					val item1 = (if (statement.isNull(accountIdColumn)) null else statement.getText(accountIdColumn))
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { AccountId(it) }
					val item2 = (if (statement.isNull(locationIdColumn)) null else statement.getText(locationIdColumn))
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { LocationId(it) }
					// Serial numbers are stored as 64-bit integers and narrowed with toInt, which
					// keeps only the low 32 bits. For example, 4294967297 becomes 1.
					val item3 = if (statement.isNull(serialNumberColumn)) null else statement.getLong(serialNumberColumn).toInt()
					val item4 = if (statement.isNull(tentativeSerialNumberColumn)) null else statement.getLong(tentativeSerialNumberColumn).toInt()
					val item5 = (if (statement.isNull(currencyColumn)) null else statement.getText(currencyColumn))
						.let(converters.typeConverters::toCurrency) ?: error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
					val item6 = (if (statement.isNull(statusColumn)) null else statement.getText(statusColumn))
						.let(converters.typeConverters::toTicketStatus) ?: error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
					val item7 = if (statement.isNull(descriptionColumn)) null else statement.getText(descriptionColumn)
					// The null check covers the entire chain. An SQL NULL vendor gives a null
					// CustomerId, and only a non-null value that fails to convert raises the
					// error.
					val item8 = if (statement.isNull(vendorIdColumn)) null else statement.getText(vendorIdColumn)
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { CustomerId(it) }
					val item9 = if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn)
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { CustomerId(it) }
					val item10 = if (statement.isNull(vehicleIdColumn)) null else statement.getText(vehicleIdColumn)
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { VehicleId(it) }
					val item11 = if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn)
						.let { converters.typeConverters.toUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
						.let { PriceListId(it) }
					val item12 = (if (statement.isNull(createdAtColumn)) null else statement.getText(createdAtColumn))
						.let(converters.typeConverters::toInstant) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
					val item13 = (if (statement.isNull(modifiedAtColumn)) null else statement.getText(modifiedAtColumn))
						.let(converters.typeConverters::toInstant) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
					// The active device is optional, so a NULL or unconvertible value is allowed
					// and produces no error.
					val item14 = (if (statement.isNull(activeDeviceIdColumn)) null else statement.getText(activeDeviceIdColumn))
						.let(converters.typeConverters::toOptionalUuid)

					// getValue cannot throw here: the first pass put an entry for every id in the
					// result set. If the fill left it untouched, the entry is an empty list.
					val relationItem0 = ticketById.getValue(statement.getText(idColumn))
					// If no party was found for the id, get returns the placeholder null. A
					// driver_id with no matching row therefore gives a null customer rather than
					// an error.
					val relationItem1 = (if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn))?.let(customerById::get)
					val relationItem2 = (if (statement.isNull(vehicleIdColumn)) null else statement.getText(vehicleIdColumn))?.let(vehicleById::get)
					val relationItem3 = (if (statement.isNull(vendorIdColumn)) null else statement.getText(vendorIdColumn))?.let(customerById2::get)
					// This is keyed by the same id column as ticketById, but it is a separate map.
					// Item lists and attachments come from their own fill calls and never share a
					// list.
					val relationItem4 = attachmentsById.getValue(statement.getText(idColumn))
					val relationItem5 = (if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn))?.let(priceListById::get)

					TicketWithDetails(
						ticket = TicketEntity(item0, item1, item2, item3, item4, item5, item6, item7, item8, item9, item10, item11, item12, item13, item14),
						items = relationItem0,
						customer = relationItem1,
						vehicle = relationItem2,
						vendor = relationItem3,
						attachments = relationItem4,
						priceList = relationItem5,
					).let(::add)
				}
			}
		}
	}
}
