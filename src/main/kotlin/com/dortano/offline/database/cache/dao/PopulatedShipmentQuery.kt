/*
 * Loads one shipment together with its packages, carrier and buyer from a SQL query whose only
 * parameter is the shipment id. The result rows are read twice. The first pass collects shipment,
 * carrier and buyer keys into three maps, which are handed to the load methods of shipmentDao on
 * the same connection. The statement is then reset, and the first row is read again to build the
 * ShipmentEntity, which is paired with whatever those loaders left in the maps. The statement is
 * prepared and closed within each call.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * Holds the query text, the DAO whose converters and loaders are used, and the id bound into the
 * query.
 */
internal class PopulatedShipmentQuery(
  private val sql: String,
  private val shipmentDao: ShipmentDaoImpl,
  private val shipmentId: ShipmentId,
) {
  /**
   * Throws IllegalStateException when there is no row, or when the id, account_id, created_at, or
   * a present carrier_id or buyer_id column does not convert to a non-null value.
   */
  public suspend fun runQuery(connection: SQLiteConnection): ShipmentWithRelations {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      // The id is turned into text by shipmentDao.converters and bound at index 1; a null
      // conversion binds SQL NULL instead.
      val _tmp: String? = with(shipmentDao.converters) {
        val _arg0: ShipmentId = shipmentId
        modelIdToString(_arg0)
      }
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      // Column positions are looked up once by name and reused for both passes; a column missing
      // from the result makes getColumnIndexOrThrow throw before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt,
          "account_id")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt,
          "created_at")
      val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt,
          "shipping_date")
      val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
      val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt,
          "carrier_id")
      val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt,
          "seal_number")
      // Keys are the text form of ids. Each shipment key gets an empty package list, while carrier
      // and buyer keys start mapped to null until the loaders run.
      val _mapPackages: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf<String,
          MutableList<PackageWithDetails>>()
      val _mapCarriers: MutableMap<String, CarrierEntity?> = mutableMapOf<String, CarrierEntity?>()
      val _mapBuyers: MutableMap<String, BuyerEntity?> = mutableMapOf<String, BuyerEntity?>()
      // First pass collects the keys of related rows so they can be loaded in bulk.
      while (_stmt.step()) {
        // The id column is read without a null check here, unlike in the second pass.
        val _tmpKey: String = _stmt.getText(_columnIndexOfId)
        if (!_mapPackages.containsKey(_tmpKey)) {
          _mapPackages[_tmpKey] = mutableListOf<PackageWithDetails>()
        }
        val _tmpKey_1: String?
        if (_stmt.isNull(_columnIndexOfCarrierId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getText(_columnIndexOfCarrierId)
        }
        // Rows with a NULL carrier_id add no key, and a repeated id only overwrites the same null
        // placeholder.
        if (_tmpKey_1 != null) {
          _mapCarriers.put(_tmpKey_1, null)
        }
        val _tmpKey_2: String?
        if (_stmt.isNull(_columnIndexOfBuyerId)) {
          _tmpKey_2 = null
        } else {
          _tmpKey_2 = _stmt.getText(_columnIndexOfBuyerId)
        }
        if (_tmpKey_2 != null) {
          _mapBuyers.put(_tmpKey_2, null)
        }
      }
      // Rewinds to before the first row so that the second step re-reads it; bindings survive a
      // reset in SQLite, so the same id still applies.
      _stmt.reset()
      // The loaders run only after every key has been gathered, so related rows are requested
      // together rather than once per row.
      shipmentDao.loadPackages(connection, _mapPackages)
      shipmentDao.loadCarriers(connection, _mapCarriers)
      shipmentDao.loadBuyers(connection, _mapBuyers)
      val _result: ShipmentWithRelations
      // Only the first row becomes the result; later rows contribute only their keys to the loaded
      // maps.
      if (_stmt.step()) {
        val _tmpId: ShipmentId
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfId)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfId)
        }
        // For example, a NULL id column, or text that stringToUuid returns as null, fails
        // checkNotNull here.
        _tmpId = with(shipmentDao.converters) {
          val _result_1: Uuid? = stringToUuid(_tmp_1)
          checkNotNull(_result_1) {
            "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          }
          val _arg0_1: ShipmentId = ShipmentId(_result_1)
          _arg0_1
        }
        val _tmpAccountId: AccountId
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfAccountId)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
        }
        _tmpAccountId = with(shipmentDao.converters) {
          val _result_2: Uuid? = stringToUuid(_tmp_2)
          checkNotNull(_result_2) {
            "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          }
          val _arg0_2: AccountId = AccountId(_result_2)
          _arg0_2
        }
        val _tmpCreatedAt: Instant
        val _tmp_3: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getText(_columnIndexOfCreatedAt)
        }
        _tmpCreatedAt = with(shipmentDao.converters) {
          val _result_3: Instant? = stringToInstant(_tmp_3)
          checkNotNull(_result_3) {
            "Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
          }
          _result_3
        }
        val _tmpShippingDate: LocalDate?
        val _tmp_4: String?
        if (_stmt.isNull(_columnIndexOfShippingDate)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getText(_columnIndexOfShippingDate)
        }
        // Shipping and due dates stay nullable, so a NULL column or a null conversion passes
        // through as null.
        _tmpShippingDate = with(shipmentDao.converters) {
          stringToLocalDate(_tmp_4)
        }
        val _tmpDueDate: LocalDate?
        val _tmp_5: String?
        if (_stmt.isNull(_columnIndexOfDueDate)) {
          _tmp_5 = null
        } else {
          _tmp_5 = _stmt.getText(_columnIndexOfDueDate)
        }
        _tmpDueDate = with(shipmentDao.converters) {
          stringToLocalDate(_tmp_5)
        }
        // A NULL carrier_id yields a null id, but non-null text that fails to convert throws.
        val _tmpCarrierId: CarrierId?
        if (_stmt.isNull(_columnIndexOfCarrierId)) {
          _tmpCarrierId = null
        } else {
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfCarrierId)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfCarrierId)
          }
          _tmpCarrierId = with(shipmentDao.converters) {
            val _result_4: Uuid? = stringToUuid(_tmp_6)
            checkNotNull(_result_4) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
            }
            val _arg0_3: CarrierId = CarrierId(_result_4)
            _arg0_3
          }
        }
        val _tmpBuyerId: BuyerId?
        if (_stmt.isNull(_columnIndexOfBuyerId)) {
          _tmpBuyerId = null
        } else {
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfBuyerId)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfBuyerId)
          }
          _tmpBuyerId = with(shipmentDao.converters) {
            val _result_5: Uuid? = stringToUuid(_tmp_7)
            checkNotNull(_result_5) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
            }
            val _arg0_4: BuyerId = BuyerId(_result_5)
            _arg0_4
          }
        }
        // Status is read as text without a null check and mapped by toShipmentStatus.
        val _tmpStatus: ShipmentStatus = shipmentDao.toShipmentStatus(`value` = _stmt.getText(_columnIndexOfStatus))
        val _tmpSealNumber: String?
        if (_stmt.isNull(_columnIndexOfSealNumber)) {
          _tmpSealNumber = null
        } else {
          _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
        }
        val _tmpShipment: ShipmentEntity = ShipmentEntity(
          id = _tmpId,
          accountId = _tmpAccountId,
          createdAt = _tmpCreatedAt,
          shippingDate = _tmpShippingDate,
          dueDate = _tmpDueDate,
          carrierId = _tmpCarrierId,
          buyerId = _tmpBuyerId,
          status = _tmpStatus,
          sealNumber = _tmpSealNumber,
        )
        val _tmpPackages: MutableList<PackageWithDetails>
        val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
        // getValue cannot miss, because the first pass put a list under every id it read,
        // including this row's.
        _tmpPackages = _mapPackages.getValue(_tmpKey_3)
        val _tmpCarrier: CarrierEntity?
        if (_stmt.isNull(_columnIndexOfCarrierId)) {
          _tmpCarrier = null
        } else {
          val _tmpKey_4: String = _stmt.getText(_columnIndexOfCarrierId)
          // Yields whatever loadCarriers left under this key, which stays null if nothing replaced
          // the placeholder.
          _tmpCarrier = _mapCarriers.get(_tmpKey_4)
        }
        val _tmpBuyer: BuyerEntity?
        if (_stmt.isNull(_columnIndexOfBuyerId)) {
          _tmpBuyer = null
        } else {
          val _tmpKey_5: String = _stmt.getText(_columnIndexOfBuyerId)
          _tmpBuyer = _mapBuyers.get(_tmpKey_5)
        }
        _result = ShipmentWithRelations(
          shipment = _tmpShipment,
          packages = _tmpPackages,
          carrier = _tmpCarrier,
          buyer = _tmpBuyer,
        )
      } else {
        error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dortano.offline.database.cache.model.PopulatedShipment'.")
      }
      return _result
    } finally {
      // Closing in finally releases the statement on success and on every exception above.
      _stmt.close()
    }
  }
}
