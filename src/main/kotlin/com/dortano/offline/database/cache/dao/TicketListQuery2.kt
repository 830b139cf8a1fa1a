/*
 * Turns the rows of a caller-supplied SQL query into ticket aggregates by stepping one prepared
 * statement twice. The first pass only records keys: each ticket id gets an empty photo list and
 * an empty note list, and each non-null driver, vehicle, vendor and price list id gets a null
 * placeholder. The statement is then rewound, and the TicketDao2 loader fills those maps in bulk
 * over the same connection. The second pass decodes each ticket column through loader.converters
 * and attaches the looked-up relations. Both passes share the six maps, so the loader calls must
 * sit between them.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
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
import com.dortano.offline.database.cache.model.TicketNoteEntity
import com.dortano.offline.database.cache.model.TicketPhotoEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid

// Runs a raw ticket query: first collects the keys of all related rows, loads them in bulk,
// then builds one TicketWithDetails per result row.
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType")
internal class TicketListQuery2(
  private val rawQuery: RoomRawQuery,
  private val loader: TicketDao2,
) {
  /**
   * Returns one item per result row, in query order. If a ticket id appears in several rows, each
   * row yields its own TicketWithDetails, but they share the same photo and note list instances
   * taken from the maps. An empty result gives an empty list, and the loader is still called with
   * empty maps.
   */
  suspend fun loadTickets(connection: SQLiteConnection): List<TicketWithDetails> {
    // use closes the prepared statement when the block exits, also when error(...) throws while
    // decoding a row.
    connection.prepare(rawQuery.sql).use { _stmt ->
      rawQuery.bindingFunction.invoke(_stmt)
      // Columns are found by name, so the query may select them in any order. getColumnIndex
      // yields -1 for an absent column; the second pass turns that into an error for required
      // fields and into null for optional ones.
      val _columnIndexOfId = getColumnIndex(_stmt, "id")
      val _columnIndexOfAccountId = getColumnIndex(_stmt, "account_id")
      val _columnIndexOfLocationId = getColumnIndex(_stmt, "location_id")
      val _columnIndexOfSerialNumber = getColumnIndex(_stmt, "serial_number")
      val _columnIndexOfTentativeSerialNumber = getColumnIndex(_stmt, "tentative_serial_number")
      val _columnIndexOfCurrency = getColumnIndex(_stmt, "currency")
      val _columnIndexOfStatus = getColumnIndex(_stmt, "status")
      val _columnIndexOfDescription = getColumnIndex(_stmt, "description")
      val _columnIndexOfVendorId = getColumnIndex(_stmt, "vendor_id")
      val _columnIndexOfDriverId = getColumnIndex(_stmt, "driver_id")
      val _columnIndexOfVehicleId = getColumnIndex(_stmt, "vehicle_id")
      val _columnIndexOfPriceListId = getColumnIndex(_stmt, "price_list_id")
      val _columnIndexOfCreatedAt = getColumnIndex(_stmt, "created_at")
      val _columnIndexOfModifiedAt = getColumnIndex(_stmt, "modified_at")
      val _columnIndexOfActiveDeviceId = getColumnIndex(_stmt, "active_device_id")
      // Keys are the raw column text, not the converted Uuid, so the loader has to match related
      // rows by the same text form. LinkedHashMap keeps keys in first-seen order.
      val _collectionPhotos: LinkedHashMap<String, MutableList<TicketPhotoEntity>> = linkedMapOf()
      // Driver and vendor ids go into separate maps, although both hold CustomerEntity2 and are
      // filled by the same loadCustomers call.
      val _collectionDriver: LinkedHashMap<String, CustomerEntity2?> = linkedMapOf()
      val _collectionVehicle: LinkedHashMap<String, VehicleEntity?> = linkedMapOf()
      val _collectionVendor: LinkedHashMap<String, CustomerEntity2?> = linkedMapOf()
      val _collectionNotes: LinkedHashMap<String, MutableList<TicketNoteEntity>> = linkedMapOf()
      val _collectionPriceList: LinkedHashMap<String, PriceListEntity?> = linkedMapOf()
      // First pass: it only gathers keys and builds no entities, so all relation queries can run
      // once per batch instead of once per row.
      while (_stmt.step()) {
        val _key: String
        _key = _stmt.getText(_columnIndexOfId)
        // The list is created only when the key is new, so a repeated ticket id keeps one entry.
        // For example, two rows with id "a" leave a single empty list under "a".
        if (!_collectionPhotos.containsKey(_key)) {
          _collectionPhotos[_key] = mutableListOf<TicketPhotoEntity>()
        }
        val _tmpKey: String?
        if (_stmt.isNull(_columnIndexOfDriverId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getText(_columnIndexOfDriverId)
        }
        // A null value marks the id as wanted. A repeated driver id just overwrites null with
        // null, so each distinct id is requested once, and rows without a driver add nothing.
        if (_tmpKey != null) {
          _collectionDriver.put(_tmpKey, null)
        }
        val _tmpKey_1: String?
        if (_stmt.isNull(_columnIndexOfVehicleId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getText(_columnIndexOfVehicleId)
        }
        if (_tmpKey_1 != null) {
          _collectionVehicle.put(_tmpKey_1, null)
        }
        val _tmpKey_2: String?
        if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpKey_2 = null
        } else {
          _tmpKey_2 = _stmt.getText(_columnIndexOfVendorId)
        }
        if (_tmpKey_2 != null) {
          _collectionVendor.put(_tmpKey_2, null)
        }
        // The id column is read again for the notes map; it is the same value as _key.
        val _key_1: String
        _key_1 = _stmt.getText(_columnIndexOfId)
        if (!_collectionNotes.containsKey(_key_1)) {
          _collectionNotes[_key_1] = mutableListOf<TicketNoteEntity>()
        }
        val _tmpKey_3: String?
        if (_stmt.isNull(_columnIndexOfPriceListId)) {
          _tmpKey_3 = null
        } else {
          _tmpKey_3 = _stmt.getText(_columnIndexOfPriceListId)
        }
        if (_tmpKey_3 != null) {
          _collectionPriceList.put(_tmpKey_3, null)
        }
      }
      // reset rewinds the statement so the second loop sees the same rows. SQLite keeps the values
      // bound earlier across a reset, so the bindings are not applied again.
      _stmt.reset()
      // Each loader call fills its map in place. Any placeholder still null afterwards becomes a
      // null relation on the item built below.
      loader.loadPhotos(connection, _collectionPhotos)
      // The driver and vendor maps are loaded by separate calls, so a customer who is both driver
      // and vendor is fetched twice.
      loader.loadCustomers(connection, _collectionDriver)
      loader.loadVehicles(connection, _collectionVehicle)
      loader.loadCustomers(connection, _collectionVendor)
      loader.loadNotes(connection, _collectionNotes)
      loader.loadPriceLists(connection, _collectionPriceList)
      // Second pass: every row is fully decoded into a TicketEntity and then joined with the
      // loaded maps.
      val _result: MutableList<TicketWithDetails> = mutableListOf()
      while (_stmt.step()) {
        val _item: TicketWithDetails
        val _tmpTicket: TicketEntity
        val _tmpId: TicketId
        // For a required field, a missing column throws, and so does a NULL value or text that
        // converters.toUuid maps to null. All three end in IllegalStateException from error().
        if (_columnIndexOfId == -1) {
          error("Missing column 'id' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmpIdValue: Uuid? = loader.converters.toUuid(_tmp)
          if (_tmpIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = TicketId(value = _tmpIdValue)
          }
        }
        // Same required-value rule as id: absent column, NULL, or an unconvertible value throws.
        val _tmpAccountId: AccountId
        if (_columnIndexOfAccountId == -1) {
          error("Missing column 'account_id' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpAccountIdValue: Uuid? = loader.converters.toUuid(_tmp_1)
          if (_tmpAccountIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpAccountId = AccountId(value = _tmpAccountIdValue)
          }
        }
        val _tmpLocationId: LocationId
        if (_columnIndexOfLocationId == -1) {
          error("Missing column 'location_id' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfLocationId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfLocationId)
          }
          val _tmpLocationIdValue: Uuid? = loader.converters.toUuid(_tmp_2)
          if (_tmpLocationIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpLocationId = LocationId(value = _tmpLocationIdValue)
          }
        }
        // Optional field: an absent column or NULL gives null. The SQLite integer is read as Long
        // and cut by toInt, so 4294967297 would become 1.
        val _tmpSerialNumber: Int?
        if (_columnIndexOfSerialNumber == -1) {
          _tmpSerialNumber = null
        } else if (_stmt.isNull(_columnIndexOfSerialNumber)) {
          _tmpSerialNumber = null
        } else {
          _tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
        }
        // Same optional rule and Int narrowing as serial_number.
        val _tmpTentativeSerialNumber: Int?
        if (_columnIndexOfTentativeSerialNumber == -1) {
          _tmpTentativeSerialNumber = null
        } else if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
          _tmpTentativeSerialNumber = null
        } else {
          _tmpTentativeSerialNumber = _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
        }
        // Currency is stored as text; a NULL value or text that toCurrency cannot map to a
        // currency aborts the whole load.
        val _tmpCurrency: Currency
        if (_columnIndexOfCurrency == -1) {
          error("Missing column 'currency' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpCurrencyValue: Currency? = loader.converters.toCurrency(_tmp_3)
          if (_tmpCurrencyValue == null) {
            error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
          } else {
            _tmpCurrency = _tmpCurrencyValue
          }
        }
        // Status text goes through toTicketStatus; a null result throws just as a missing column
        // does.
        val _tmpStatus: TicketStatus
        if (_columnIndexOfStatus == -1) {
          error("Missing column 'status' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusValue: TicketStatus? = loader.converters.toTicketStatus(_tmp_4)
          if (_tmpStatusValue == null) {
            error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmpStatusValue
          }
        }
        // Plain text column: an absent column or NULL becomes null, and no converter is involved.
        val _tmpDescription: String?
        if (_columnIndexOfDescription == -1) {
          _tmpDescription = null
        } else if (_stmt.isNull(_columnIndexOfDescription)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        }
        // Optional id: NULL is checked before reading, so toUuid only sees non-null text. If that
        // text still converts to null, the row throws instead of giving a null vendor.
        val _tmpVendorId: CustomerId?
        if (_columnIndexOfVendorId == -1) {
          _tmpVendorId = null
        } else if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpVendorId = null
        } else {
          val _tmp_5: String?
          _tmp_5 = _stmt.getText(_columnIndexOfVendorId)
          val _tmpVendorIdValue: Uuid? = loader.converters.toUuid(_tmp_5)
          if (_tmpVendorIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpVendorId = CustomerId(value = _tmpVendorIdValue)
          }
        }
        // Same optional-id handling as vendor_id.
        val _tmpDriverId: CustomerId?
        if (_columnIndexOfDriverId == -1) {
          _tmpDriverId = null
        } else if (_stmt.isNull(_columnIndexOfDriverId)) {
          _tmpDriverId = null
        } else {
          val _tmp_6: String?
          _tmp_6 = _stmt.getText(_columnIndexOfDriverId)
          val _tmpDriverIdValue: Uuid? = loader.converters.toUuid(_tmp_6)
          if (_tmpDriverIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpDriverId = CustomerId(value = _tmpDriverIdValue)
          }
        }
        // Same optional-id handling as vendor_id, wrapped as VehicleId.
        val _tmpVehicleId: VehicleId?
        if (_columnIndexOfVehicleId == -1) {
          _tmpVehicleId = null
        } else if (_stmt.isNull(_columnIndexOfVehicleId)) {
          _tmpVehicleId = null
        } else {
          val _tmp_7: String?
          _tmp_7 = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpVehicleIdValue: Uuid? = loader.converters.toUuid(_tmp_7)
          if (_tmpVehicleIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpVehicleId = VehicleId(value = _tmpVehicleIdValue)
          }
        }
        // Same optional-id handling as vendor_id, wrapped as PriceListId.
        val _tmpPriceListId: PriceListId?
        if (_columnIndexOfPriceListId == -1) {
          _tmpPriceListId = null
        } else if (_stmt.isNull(_columnIndexOfPriceListId)) {
          _tmpPriceListId = null
        } else {
          val _tmp_8: String?
          _tmp_8 = _stmt.getText(_columnIndexOfPriceListId)
          val _tmpPriceListIdValue: Uuid? = loader.converters.toUuid(_tmp_8)
          if (_tmpPriceListIdValue == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpPriceListId = PriceListId(value = _tmpPriceListIdValue)
          }
        }
        // Timestamps are stored as text and parsed by toInstant; a missing or unparseable
        // created_at aborts the load.
        val _tmpCreatedAt: Instant
        if (_columnIndexOfCreatedAt == -1) {
          error("Missing column 'created_at' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmpCreatedAtValue: Instant? = loader.converters.toInstant(_tmp_9)
          if (_tmpCreatedAtValue == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmpCreatedAtValue
          }
        }
        // Same required-timestamp rule as created_at.
        val _tmpModifiedAt: Instant
        if (_columnIndexOfModifiedAt == -1) {
          error("Missing column 'modified_at' for a NON-NULL value, column not found in result.")
        } else {
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfModifiedAt)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfModifiedAt)
          }
          val _tmpModifiedAtValue: Instant? = loader.converters.toInstant(_tmp_10)
          if (_tmpModifiedAtValue == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpModifiedAt = _tmpModifiedAtValue
          }
        }
        // The converter's result is used as it is here: a NULL cell reaches toDeviceUuid as null,
        // and whatever it returns, null included, goes into the entity without an error.
        val _tmpActiveDeviceId: Uuid?
        if (_columnIndexOfActiveDeviceId == -1) {
          _tmpActiveDeviceId = null
        } else {
          val _tmp_11: String?
          if (_stmt.isNull(_columnIndexOfActiveDeviceId)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfActiveDeviceId)
          }
          _tmpActiveDeviceId = loader.converters.toDeviceUuid(_tmp_11)
        }
        // Arguments are positional, so their order has to match the TicketEntity constructor
        // parameters exactly.
        _tmpTicket =
            TicketEntity(_tmpId,_tmpAccountId,_tmpLocationId,_tmpSerialNumber,_tmpTentativeSerialNumber,_tmpCurrency,
                _tmpStatus,_tmpDescription,_tmpVendorId,_tmpDriverId,_tmpVehicleId,_tmpPriceListId,_tmpCreatedAt,_tmpModifiedAt,_tmpActiveDeviceId)
        val _tmpPhotosCollection: MutableList<TicketPhotoEntity>
        val _tmpKey_4: String
        // Both passes step over the same rows, so every ticket id was registered in the first pass
        // and getValue finds its list.
        _tmpKey_4 = _stmt.getText(_columnIndexOfId)
        _tmpPhotosCollection = _collectionPhotos.getValue(_tmpKey_4)
        val _tmpDriver_1: CustomerEntity2?
        val _tmpKey_5: String?
        if (_stmt.isNull(_columnIndexOfDriverId)) {
          _tmpKey_5 = null
        } else {
          _tmpKey_5 = _stmt.getText(_columnIndexOfDriverId)
        }
        // The result is null both when driver_id is NULL and when the loader left the placeholder
        // null.
        _tmpDriver_1 = if (_tmpKey_5 != null) _collectionDriver.get(_tmpKey_5) else null
        val _tmpVehicle_1: VehicleEntity?
        val _tmpKey_6: String?
        if (_stmt.isNull(_columnIndexOfVehicleId)) {
          _tmpKey_6 = null
        } else {
          _tmpKey_6 = _stmt.getText(_columnIndexOfVehicleId)
        }
        // The same null rules apply to the vehicle lookup.
        _tmpVehicle_1 = if (_tmpKey_6 != null) _collectionVehicle.get(_tmpKey_6) else null
        val _tmpVendor_1: CustomerEntity2?
        val _tmpKey_7: String?
        if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpKey_7 = null
        } else {
          _tmpKey_7 = _stmt.getText(_columnIndexOfVendorId)
        }
        // The vendor is looked up in its own map, separate from the driver map, even when both ids
        // are equal.
        _tmpVendor_1 = if (_tmpKey_7 != null) _collectionVendor.get(_tmpKey_7) else null
        val _tmpNotesCollection: MutableList<TicketNoteEntity>
        val _tmpKey_8: String
        _tmpKey_8 = _stmt.getText(_columnIndexOfId)
        // The notes list comes from the same kind of first-pass entry as photos, so it may be
        // empty but is never absent.
        _tmpNotesCollection = _collectionNotes.getValue(_tmpKey_8)
        val _tmpPriceList_1: PriceListEntity?
        val _tmpKey_9: String?
        if (_stmt.isNull(_columnIndexOfPriceListId)) {
          _tmpKey_9 = null
        } else {
          _tmpKey_9 = _stmt.getText(_columnIndexOfPriceListId)
        }
        // The same null rules apply to the price list lookup as to the driver.
        _tmpPriceList_1 = if (_tmpKey_9 != null) _collectionPriceList.get(_tmpKey_9) else null
        // Constructor arguments are positional: ticket, photos, driver, vehicle, vendor, notes,
        // price list.
        _item =
            TicketWithDetails(_tmpTicket,_tmpPhotosCollection,_tmpDriver_1,_tmpVehicle_1,_tmpVendor_1,_tmpNotesCollection,
                _tmpPriceList_1)
        _result.add(_item)
      }
      // Returning inside use still closes the statement before the list reaches the caller.
      return _result
    }
  }
}
