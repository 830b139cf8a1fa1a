/*
 * Turns ticket rows from a SQLite query into TicketWithDetails objects, each carrying its lines,
 * driver, vehicle, vendor, attachments and price list. There are two entry points that follow the
 * same pattern: executeQuery binds a customer id and a time window into fixed sql, while the
 * companion's invokeWithConnection runs a RoomRawQuery through that query's own binding function.
 * Each walks the result twice over one prepared statement. The first pass records only ticket ids
 * and related-row keys in maps, which are then passed to the dao's load methods. After a reset,
 * the second pass decodes every column and reads the relations back from those same maps, so both
 * passes must see the same rows.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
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
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Holds the statement text, the dao whose converter and load methods are used, and the customer id
 * and time bounds that executeQuery binds; every field is a val, so one instance can be executed
 * more than once.
 */
internal class TicketListQuery(
	private val sql: String,
	private val dao: TicketDao_Impl,
	private val customerId: Uuid,
	private val fromTime: Instant,
	private val toTime: Instant
) {
	/**
	 * Prepares sql on the given connection, binds four parameters and builds the result in two
	 * passes; the finally block closes the statement whether mapping returns or throws. An empty
	 * result set gives an empty list, because both step loops end at once and the load methods
	 * receive empty maps.
	 */
	suspend fun executeQuery(connection: SQLiteConnection): kotlin.collections.List<TicketWithDetails> {
		// This converter does every text conversion below: ids and instants to bound text, and
		// column text back to Uuid, Currency, TicketStatus, Instant and DeviceId.
		val _converter = TicketDao_Impl.converter(dao).base
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			// The same customer id is bound to parameters 1 and 2, so the sql must use it at two
			// placeholders, followed by the lower time bound at 3 and the upper at 4; a null from
			// the converter binds SQL NULL rather than text.
			val _tmpCustomerId: String? = _converter.modelIdToString(CustomerId(customerId))
			if (_tmpCustomerId == null) {
				_stmt.bindNull(1)
			} else {
				_stmt.bindText(1, _tmpCustomerId)
			}
			val _tmpCustomerId_1: String? = _converter.modelIdToString(CustomerId(customerId))
			if (_tmpCustomerId_1 == null) {
				_stmt.bindNull(2)
			} else {
				_stmt.bindText(2, _tmpCustomerId_1)
			}
			// Each bound becomes text through instantToString before binding, and a null result
			// again binds SQL NULL.
			val _tmpFromTime: String? = _converter.instantToString(fromTime)
			if (_tmpFromTime == null) {
				_stmt.bindNull(3)
			} else {
				_stmt.bindText(3, _tmpFromTime)
			}
			val _tmpToTime: String? = _converter.instantToString(toTime)
			if (_tmpToTime == null) {
				_stmt.bindNull(4)
			} else {
				_stmt.bindText(4, _tmpToTime)
			}
			// Indexes are resolved by name once, before stepping; getColumnIndexOrThrow fails if
			// the result lacks the named column, so all fifteen names must appear in the sql's
			// select list.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt,
					"account_id")
			val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt,
					"location_id")
			val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt,
					"serial_number")
			val _columnIndexOfTentativeSerialNumber: Int =
					getColumnIndexOrThrow(_stmt, "tentative_serial_number")
			val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt,
					"currency")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt,
					"status")
			val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt,
					"description")
			val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt,
					"vendor_id")
			val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt,
					"driver_id")
			val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt,
					"vehicle_id")
			val _columnIndexOfPriceListId: Int = getColumnIndexOrThrow(_stmt,
					"price_list_id")
			val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
					"created_at")
			val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt,
					"modified_at")
			val _columnIndexOfActiveDeviceId: Int = getColumnIndexOrThrow(_stmt,
					"active_device_id")
			// Both list maps are keyed by ticket id text, and their lists are handed out unchanged
			// in the second pass as each ticket's lines and attachments.
			val _collectionItems: kotlin.collections.MutableMap<String,
					kotlin.collections.MutableList<ItemRelation>> = mutableMapOf()
			// The single-entity maps are keyed by the referenced id text and start with null
			// values; only keys matter until the load calls run.
			val _collectionDriver: kotlin.collections.MutableMap<String, CustomerEntity?> =
					mutableMapOf()
			val _collectionVehicle: kotlin.collections.MutableMap<String, VehicleEntity?> =
					mutableMapOf()
			// This map collects vendor ids, not customer or driver ids, and the second pass reads
			// the vendor from it.
			val _collectionCustomer: kotlin.collections.MutableMap<String, CustomerEntity?> =
					mutableMapOf()
			val _collectionExtras: kotlin.collections.MutableMap<String,
					kotlin.collections.MutableList<PictureEntity>> = mutableMapOf()
			val _collectionPriceList: kotlin.collections.MutableMap<String, PriceListEntity?> =
					mutableMapOf()
			// First pass: collect the keys of all related rows before loading them.
			while (_stmt.step()) {
				// The ticket id is read without an isNull check, unlike the optional foreign keys
				// below.
				val _key: String = _stmt.getText(_columnIndexOfId)
				// A ticket id seen on several rows keeps its first list, so rows with ids T, T, U
				// give two keys, and both T results later share one list object.
				if (!_collectionItems.containsKey(_key)) {
					val _collection: kotlin.collections.MutableList<ItemRelation> =
							kotlin.collections.ArrayList()
					_collectionItems[_key] = _collection
				}
				// Only non-null driver ids are recorded, and put with a null value works as a set
				// insertion: driver ids A, A, B across three rows leave two keys, A and B, for one
				// bulk load.
				val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfDriverId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfDriverId)
				}
				if (_tmpKey != null) {
					_collectionDriver.put(_tmpKey, null)
				}
				val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfVehicleId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfVehicleId)
				}
				if (_tmpKey_1 != null) {
					_collectionVehicle.put(_tmpKey_1, null)
				}
				val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfVendorId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfVendorId)
				}
				if (_tmpKey_2 != null) {
					_collectionCustomer.put(_tmpKey_2, null)
				}
				// This reads the same id text as the key above, so the attachments map ends with
				// exactly the items map's key set.
				val _key_1: String = _stmt.getText(_columnIndexOfId)
				if (!_collectionExtras.containsKey(_key_1)) {
					val _collection_1: kotlin.collections.MutableList<PictureEntity> =
							kotlin.collections.ArrayList()
					_collectionExtras[_key_1] = _collection_1
				}
				val _tmpKey_3: String? = if (_stmt.isNull(_columnIndexOfPriceListId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfPriceListId)
				}
				if (_tmpKey_3 != null) {
					_collectionPriceList.put(_tmpKey_3, null)
				}
			}
			// reset rewinds the statement to before its first row and, as in SQLite, keeps the
			// bound parameters, so the second loop re-runs the same query with the same arguments.
			_stmt.reset()
			// Each loader receives the connection and a map whose keys were gathered above. These
			// are the same map objects read in the second pass, so whatever values the loaders
			// store become the relations.
			dao.loadTicketItems(connection, _collectionItems)
			dao.loadCustomers(connection, _collectionDriver)
			dao.loadVehicles(connection, _collectionVehicle)
			// loadCustomers runs twice, once with driver keys and once with vendor keys, so an id
			// used in both roles sits in both maps and is requested in each call.
			dao.loadCustomers(connection, _collectionCustomer)
			dao.loadAttachments(connection, _collectionExtras)
			dao.loadPriceLists(connection, _collectionPriceList)
			val _result: kotlin.collections.MutableList<TicketWithDetails> =
					kotlin.collections.ArrayList()
			// Second pass: each row yields one TicketWithDetails in row order, so the result has
			// one entry per row, repeated ticket ids included.
			while (_stmt.step()) {
				val _tmpTicket: TicketEntity
				val _tmpId: TicketId
				val _tmpIdText: String? = if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId)
				val _tmpIdUuid: Uuid? = _converter.stringToUuid(_tmpIdText)
				// Required columns fail fast: when stringToUuid returns null, error throws
				// IllegalStateException, which aborts the whole query and leaves the finally block
				// to close the statement.
				if (_tmpIdUuid == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpId = TicketId(_tmpIdUuid)
				}
				val _tmpAccountId: AccountId
				val _tmpAccountIdText: String? = if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId)
				val _tmpAccountIdUuid: Uuid? = _converter.stringToUuid(_tmpAccountIdText)
				if (_tmpAccountIdUuid == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpAccountId = AccountId(_tmpAccountIdUuid)
				}
				val _tmpLocationId: LocationId
				val _tmpLocationIdText: String? = if (_stmt.isNull(_columnIndexOfLocationId)) null else _stmt.getText(_columnIndexOfLocationId)
				val _tmpLocationIdUuid: Uuid? = _converter.stringToUuid(_tmpLocationIdText)
				if (_tmpLocationIdUuid == null) {
					error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
				} else {
					_tmpLocationId = LocationId(_tmpLocationIdUuid)
				}
				val _tmpSerialNumber: Int?
				if (_stmt.isNull(_columnIndexOfSerialNumber)) {
					_tmpSerialNumber = null
				} else {
					// Serial numbers are read as Long and narrowed with toInt, which keeps only
					// the low 32 bits; 4294967297 becomes 1, so stored values must fit in Int.
					_tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
				}
				val _tmpTentativeSerialNumber: Int?
				if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
					_tmpTentativeSerialNumber = null
				} else {
					_tmpTentativeSerialNumber = _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
				}
				// Currency and status have non-null local types, so a null from their converter
				// throws instead of being passed on.
				val _tmpCurrency: io.fluidsonic.currency.Currency
				val _tmp: String?
				if (_stmt.isNull(_columnIndexOfCurrency)) {
					_tmp = null
				} else {
					_tmp = _stmt.getText(_columnIndexOfCurrency)
				}
				val _tmp_1: io.fluidsonic.currency.Currency? = _converter.stringToCurrency(_tmp)
				if (_tmp_1 == null) {
					error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
				} else {
					_tmpCurrency = _tmp_1
				}
				val _tmpStatus: com.dortano.core.model.TicketStatus
				val _tmp_2: String?
				if (_stmt.isNull(_columnIndexOfStatus)) {
					_tmp_2 = null
				} else {
					_tmp_2 = _stmt.getText(_columnIndexOfStatus)
				}
				val _tmp_3: com.dortano.core.model.TicketStatus? =
						_converter.stringToTicketStatus(_tmp_2)
				if (_tmp_3 == null) {
					error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
				} else {
					_tmpStatus = _tmp_3
				}
				val _tmpDescription: String?
				if (_stmt.isNull(_columnIndexOfDescription)) {
					_tmpDescription = null
				} else {
					_tmpDescription = _stmt.getText(_columnIndexOfDescription)
				}
				// An optional foreign key is null only when its column is NULL; a present value
				// must convert to a Uuid, or the row throws.
				val _tmpVendorId: com.dortano.core.model.CustomerId?
				if (_stmt.isNull(_columnIndexOfVendorId)) {
					_tmpVendorId = null
				} else {
					val _tmp_4: com.dortano.core.model.CustomerId
					val _tmpVendorIdText: String? = if (_stmt.isNull(_columnIndexOfVendorId)) null else _stmt.getText(_columnIndexOfVendorId)
					val _tmpVendorIdUuid: Uuid? = _converter.stringToUuid(_tmpVendorIdText)
					if (_tmpVendorIdUuid == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmp_4 = com.dortano.core.model.CustomerId(_tmpVendorIdUuid)
					}
					_tmpVendorId = _tmp_4
				}
				val _tmpDriverId: com.dortano.core.model.CustomerId?
				if (_stmt.isNull(_columnIndexOfDriverId)) {
					_tmpDriverId = null
				} else {
					val _tmp_5: com.dortano.core.model.CustomerId
					val _tmpDriverIdText: String? = if (_stmt.isNull(_columnIndexOfDriverId)) null else _stmt.getText(_columnIndexOfDriverId)
					val _tmpDriverIdUuid: Uuid? = _converter.stringToUuid(_tmpDriverIdText)
					if (_tmpDriverIdUuid == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmp_5 = com.dortano.core.model.CustomerId(_tmpDriverIdUuid)
					}
					_tmpDriverId = _tmp_5
				}
				val _tmpVehicleId: com.dortano.core.model.VehicleId?
				if (_stmt.isNull(_columnIndexOfVehicleId)) {
					_tmpVehicleId = null
				} else {
					val _tmp_6: com.dortano.core.model.VehicleId
					val _tmpVehicleIdText: String? = if (_stmt.isNull(_columnIndexOfVehicleId)) null else _stmt.getText(_columnIndexOfVehicleId)
					val _tmpVehicleIdUuid: Uuid? = _converter.stringToUuid(_tmpVehicleIdText)
					if (_tmpVehicleIdUuid == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmp_6 = com.dortano.core.model.VehicleId(_tmpVehicleIdUuid)
					}
					_tmpVehicleId = _tmp_6
				}
				val _tmpPriceListId: com.dortano.core.model.price.PriceListId?
				if (_stmt.isNull(_columnIndexOfPriceListId)) {
					_tmpPriceListId = null
				} else {
					val _tmp_7: com.dortano.core.model.price.PriceListId
					val _tmpPriceListIdText: String? = if (_stmt.isNull(_columnIndexOfPriceListId)) null else _stmt.getText(_columnIndexOfPriceListId)
					val _tmpPriceListIdUuid: Uuid? = _converter.stringToUuid(_tmpPriceListIdText)
					if (_tmpPriceListIdUuid == null) {
						error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
					} else {
						_tmp_7 = com.dortano.core.model.price.PriceListId(_tmpPriceListIdUuid)
					}
					_tmpPriceListId = _tmp_7
				}
				val _tmpCreatedAt: kotlin.time.Instant
				val _tmp_8: String?
				if (_stmt.isNull(_columnIndexOfCreatedAt)) {
					_tmp_8 = null
				} else {
					_tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
				}
				val _tmp_9: kotlin.time.Instant? = _converter.stringToInstant(_tmp_8)
				if (_tmp_9 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					_tmpCreatedAt = _tmp_9
				}
				val _tmpModifiedAt: kotlin.time.Instant
				val _tmp_10: String?
				if (_stmt.isNull(_columnIndexOfModifiedAt)) {
					_tmp_10 = null
				} else {
					_tmp_10 = _stmt.getText(_columnIndexOfModifiedAt)
				}
				val _tmp_11: kotlin.time.Instant? = _converter.stringToInstant(_tmp_10)
				if (_tmp_11 == null) {
					error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
				} else {
					_tmpModifiedAt = _tmp_11
				}
				// There is no null check after conversion here, so whatever stringToDeviceId
				// returns, null included, becomes the ticket's active device.
				val _tmpActiveDeviceId: com.dortano.core.model.DeviceId?
				_tmpActiveDeviceId =
						_converter.stringToDeviceId(if (_stmt.isNull(_columnIndexOfActiveDeviceId)) null else _stmt.getText(_columnIndexOfActiveDeviceId))
				// Arguments are passed by name, so this call does not depend on TicketEntity's
				// parameter order.
				_tmpTicket = TicketEntity(id = _tmpId, accountId = _tmpAccountId, locationId =
						_tmpLocationId, serialNumber = _tmpSerialNumber, tentativeSerialNumber =
						_tmpTentativeSerialNumber, currency = _tmpCurrency, status = _tmpStatus,
						description = _tmpDescription, vendorId = _tmpVendorId, driverId =
						_tmpDriverId, vehicleId = _tmpVehicleId, priceListId = _tmpPriceListId,
						createdAt = _tmpCreatedAt, modifiedAt = _tmpModifiedAt, activeDeviceId =
						_tmpActiveDeviceId)
				// getValue finds a list for every row the first pass saw; a row that appeared only
				// in the second pass would throw NoSuchElementException.
				val _tmpItemsCollection: kotlin.collections.MutableList<ItemRelation> =
						_collectionItems.getValue(_stmt.getText(_columnIndexOfId))
				val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfDriverId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfDriverId)
				}
				// Relations are looked up with the same column text used as keys in the first
				// pass. A NULL column gives null, and so does a key whose value the loader left as
				// null.
				val _tmpDriver: CustomerEntity?
				if (_tmpKey != null) {
					_tmpDriver = _collectionDriver[_tmpKey]
				} else {
					_tmpDriver = null
				}
				val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfVehicleId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfVehicleId)
				}
				val _tmpVehicle: VehicleEntity?
				if (_tmpKey_1 != null) {
					_tmpVehicle = _collectionVehicle[_tmpKey_1]
				} else {
					_tmpVehicle = null
				}
				val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfVendorId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfVendorId)
				}
				val _tmpCustomer: CustomerEntity?
				if (_tmpKey_2 != null) {
					_tmpCustomer = _collectionCustomer[_tmpKey_2]
				} else {
					_tmpCustomer = null
				}
				// The lists are the map's own mutable lists, not copies, so results with the same
				// ticket id share them and a change through one shows in the other.
				val _tmpExtrasCollection: kotlin.collections.MutableList<PictureEntity> =
						_collectionExtras.getValue(_stmt.getText(_columnIndexOfId))
				val _tmpKey_3: String? = if (_stmt.isNull(_columnIndexOfPriceListId)) {
					null
				} else {
					_stmt.getText(_columnIndexOfPriceListId)
				}
				val _tmpPriceList: PriceListEntity?
				if (_tmpKey_3 != null) {
					_tmpPriceList = _collectionPriceList[_tmpKey_3]
				} else {
					_tmpPriceList = null
				}
				val _item: TicketWithDetails = TicketWithDetails(ticket = _tmpTicket, lines =
						_tmpItemsCollection, driver = _tmpDriver, vehicle = _tmpVehicle, vendor =
						_tmpCustomer, attachments = _tmpExtrasCollection, priceList = _tmpPriceList)
				_result.add(_item)
			}
			// The list is returned before finally runs, so the statement is closed only after
			// mapping has finished.
			return _result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * The raw-query form beside [executeQuery]'s customer and time-range form.
	 * Reads a raw ticket query in two passes over one prepared statement. The first pass gathers
	 * relation keys and the second maps each row, so each relation is loaded in bulk instead of once
	 * per row.
	 */
	companion object {
		/** Executes the raw query against the given [connection] and returns the
		 *  list of [TicketWithDetails] loaded with all of their relations. */
		suspend fun invokeWithConnection(
			query: RoomRawQuery,
			converters: TicketDao_Impl,
			connection: SQLiteConnection,
		): List<TicketWithDetails> {
			// use closes the statement when the block returns or throws. Binding is left entirely
			// to the query's binding function, so no parameter count is fixed here.
			connection.prepare(query.sql).use { statement ->
				query.getBindingFunction().invoke(statement)

				////////////////////////////////////////////////////////////////////////////////////////////////////
				// Identify the columns we'll use to build the `TicketEntity`.
				//
				val idColumn = getColumnIndexOrThrow(statement, "id")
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
				val ticketById = mutableMapOf<String, MutableList<ItemRelation>>()
				// These maps mirror executeQuery's: ticketById and attachmentsById map ticket id
				// text to lists, and the others map referenced ids to entities that start as null.
				val customerById = mutableMapOf<String, CustomerEntity?>()
				val vehicleById = mutableMapOf<String, VehicleEntity?>()
				// Vendors are kept apart from drivers even though both load through loadCustomers. A
				// party that is both driver and vendor is then fetched once for each role.
				val customerById2 = mutableMapOf<String, CustomerEntity?>()
				val attachmentsById = mutableMapOf<String, MutableList<PictureEntity>>()
				val priceListById = mutableMapOf<String, PriceListEntity?>()
				while (statement.step()) {
					val idKey = statement.getText(idColumn)
					// getOrPut keeps the first list for a repeated ticket id, so all rows of one
					// ticket share a list, as in executeQuery.
					ticketById.getOrPut(idKey) { mutableListOf() }

					val customerIdKey = if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn)
					if (customerIdKey != null) {
						// Storing null only records the key; a value appears only if loadCustomers
						// later stores one under it.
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
					// idKey2 reads the same column as idKey, so attachmentsById ends with exactly
					// ticketById's keys.
					val idKey2 = statement.getText(idColumn)
					attachmentsById.getOrPut(idKey2) { mutableListOf() }

					val priceListIdKey = if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn)
					if (priceListIdKey != null) {
						priceListById[priceListIdKey] = null
					}
				}
				// The rewind keeps the arguments set by the binding function, so the second step
				// loop reads the same rows as the first.
				statement.reset()

				////////////////////////////////////////////////////////////////////////////////////////////////////
				// Fill the lookup collections with data from the database.
				//
				converters.loadTicketItems(connection, ticketById)
				converters.loadCustomers(connection, customerById)
				converters.loadVehicles(connection, vehicleById)
				// This second call fills the vendor map, whose keys came from vendor_id rather
				// than driver_id.
				converters.loadCustomers(connection, customerById2)
				converters.loadAttachments(connection, attachmentsById)
				converters.loadPriceLists(connection, priceListById)

				////////////////////////////////////////////////////////////////////////////////////////////////////
				// Assemble and return the `TicketWithDetails` objects.
				//
				return buildList {
					// buildList collects one entry per row in row order; the add used by the final
					// let is the builder's own.
					while (statement.step()) {
						// item0 through item14 are later passed to TicketEntity positionally, so
						// their order must match its parameters; executeQuery's named call lists
						// the same fields in this sequence, with vendor at item8, driver at item9
						// and active device at item14.
						val item0 = (if (statement.isNull(idColumn)) null else statement.getText(idColumn))
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { TicketId(it) }
						val item1 = (if (statement.isNull(accountIdColumn)) null else statement.getText(accountIdColumn))
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { AccountId(it) }
						val item2 = (if (statement.isNull(locationIdColumn)) null else statement.getText(locationIdColumn))
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { LocationId(it) }
						// This uses the same narrowing as executeQuery: getLong, then toInt
						// keeping the low 32 bits.
						val item3 = if (statement.isNull(serialNumberColumn)) null else statement.getLong(serialNumberColumn).toInt()
						val item4 = if (statement.isNull(tentativeSerialNumberColumn)) null else statement.getLong(tentativeSerialNumberColumn).toInt()
						val item5 = (if (statement.isNull(currencyColumn)) null else statement.getText(currencyColumn))
							.let(converters.converters::parseCurrency) ?: error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
						val item6 = (if (statement.isNull(statusColumn)) null else statement.getText(statusColumn))
							.let(converters.converters::parseStatus) ?: error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
						val item7 = if (statement.isNull(descriptionColumn)) null else statement.getText(descriptionColumn)
						// For a NULL column the if yields null; otherwise the chained lets parse
						// the text and throw when parseUuid returns null.
						val item8 = if (statement.isNull(vendorIdColumn)) null else statement.getText(vendorIdColumn)
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { CustomerId(it) }
						val item9 = if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn)
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { CustomerId(it) }
						val item10 = if (statement.isNull(vehicleIdColumn)) null else statement.getText(vehicleIdColumn)
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { VehicleId(it) }
						val item11 = if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn)
							.let { converters.converters.parseUuid(it) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.") }
							.let { PriceListId(it) }
						val item12 = (if (statement.isNull(createdAtColumn)) null else statement.getText(createdAtColumn))
							.let(converters.converters::parseInstant) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
						val item13 = (if (statement.isNull(modifiedAtColumn)) null else statement.getText(modifiedAtColumn))
							.let(converters.converters::parseInstant) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
						// textToDeviceId's result is kept as is, null included; among the
						// converted columns, only this one has no error fallback.
						val item14 = (if (statement.isNull(activeDeviceIdColumn)) null else statement.getText(activeDeviceIdColumn))
							.let(converters.converters::textToDeviceId)

						// getValue depends on the first pass having stored this row's id; a row it
						// never saw would throw NoSuchElementException.
						val relationItem0 = ticketById.getValue(statement.getText(idColumn))
						// ?.let skips the lookup for a NULL column; a present key returns whatever
						// the loader stored, or null if the value was never replaced.
						val relationItem1 = (if (statement.isNull(driverIdColumn)) null else statement.getText(driverIdColumn))?.let(customerById::get)
						val relationItem2 = (if (statement.isNull(vehicleIdColumn)) null else statement.getText(vehicleIdColumn))?.let(vehicleById::get)
						val relationItem3 = (if (statement.isNull(vendorIdColumn)) null else statement.getText(vendorIdColumn))?.let(customerById2::get)
						val relationItem4 = attachmentsById.getValue(statement.getText(idColumn))
						val relationItem5 = (if (statement.isNull(priceListIdColumn)) null else statement.getText(priceListIdColumn))?.let(priceListById::get)

						// lines and attachments are the maps' own lists, so results for the same
						// ticket id share them.
						TicketWithDetails(
							ticket = TicketEntity(item0, item1, item2, item3, item4, item5, item6, item7, item8, item9, item10, item11, item12, item13, item14),
							lines = relationItem0,
							driver = relationItem1,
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
}
