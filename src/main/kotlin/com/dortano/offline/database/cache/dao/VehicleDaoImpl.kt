/*
 * Reads and writes rows of the vehicle table for VehicleEntity. Inserts bind eleven fields to an
 * INSERT OR REPLACE inside a write transaction. The id lookup, the customer-list flow, the batch
 * delete and the two customer updates each prepare one statement, bind ids as text, step it and
 * close it in a finally block. Queries that take a list of ids first build their SQL with one
 * placeholder per id and then bind in the same order. Every read turns its rows into entities with
 * the shared readList.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId
import com.dortano.offline.database.cache.model.VehicleEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [VehicleDao2].
 */
public class VehicleDaoImpl(
  __db: RoomDatabase,
) : VehicleDao2 {
  private val __db: RoomDatabase = __db

  private val __converters: TypeConverters = TypeConverters()

  /**
   * With INSERT OR REPLACE, inserting a vehicle whose row conflicts with an existing one replaces
   * that row, so insert and insertAll also act as updates.
   */
  private val __insertAdapterOfVehicleEntity: EntityInsertAdapter<VehicleEntity> = object : EntityInsertAdapter<VehicleEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vehicle` (`id`,`account_id`,`customer_id`,`plate_number`,`plate_state`,`make`,`model`,`color`,`year`,`vin`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: VehicleEntity) {
      // The id and the account id must convert to text; checkNotNull throws IllegalStateException
      // before the statement runs if either converts to null.
      statement.bindText(1, checkNotNull(__converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'VehicleId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(__converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      // The six nullable text columns from customer_id to color are bound in a loop, so this list
      // must keep their column order: offset 0 lands on index 3 (customer_id) and offset 5 on
      // index 8 (color).
      val _values: List<String?> = listOf(__converters.modelIdToString(entity.customerId), entity.plateNumber, entity.plateState,
          entity.make, entity.model, entity.color)
      for ((_offset, _value) in _values.withIndex()) {
        if (_value == null) {
          statement.bindNull(3 + _offset)
        } else {
          statement.bindText(3 + _offset, _value)
        }
      }
      // The year is stored as a Long at index 9 and read back with toInt in readList.
      val _tmpYear: Int? = entity.year
      if (_tmpYear == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpYear.toLong())
      }
      val _tmpVin: String? = entity.vin
      if (_tmpVin == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpVin)
      }
      val _tmpDescription: String? = entity.description
      if (_tmpDescription == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpDescription)
      }
    }
  }

  public override suspend fun insert(vehicle: VehicleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVehicleEntity.insert(_connection, vehicle)
  }

  /**
   * One transaction covers the whole list, so a failure on any vehicle rolls back the others; an
   * empty list writes nothing.
   */
  public override suspend fun insertAll(vehicles: List<VehicleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVehicleEntity.insert(_connection, vehicles)
  }

  /**
   * A one-shot read-only lookup that returns null when no row has this id.
   */
  public override suspend fun getById(id: Uuid): VehicleEntity? {
    val _sql: String = "SELECT * FROM vehicle WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(id)!!)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built once per call, outside the flow: three ids give IN (?,?,?), and each re-run
   * after the vehicle table changes binds the same ids again.
   */
  public override fun observeByCustomers(customerIds: List<CustomerId>): Flow<List<VehicleEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM vehicle WHERE customer_id IN (")
    appendPlaceholders(_stringBuilder, customerIds.size)
    // Sorting by id after plate_number gives vehicles that share a plate a stable order from one
    // emission to the next.
    _stringBuilder.append(") ORDER BY plate_number, id")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("vehicle")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1 and advance once per id, in the same order in which the
        // placeholders were appended.
        var _argIndex: Int = 1
        for (_item: CustomerId in customerIds) {
          _stmt.bindText(_argIndex, __converters.modelIdToString(_item)!!)
          _argIndex++
        }
        readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds an IN list the same way observeByCustomers does and removes every matching row in one
   * write transaction; ids that have no row are ignored.
   */
  public override suspend fun deleteByIds(vehicleIds: List<VehicleId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM vehicle WHERE id IN (")
    appendPlaceholders(_stringBuilder, vehicleIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: VehicleId in vehicleIds) {
          _stmt.bindText(_argIndex, __converters.modelIdToString(_item)!!)
          _argIndex++
        }
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the customer of one vehicle; a null customerId binds NULL, which detaches the
   * vehicle from any customer.
   */
  public override suspend fun reassignCustomer(vehicleId: Uuid, customerId: Uuid?) {
    val _sql: String = "UPDATE vehicle SET customer_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmpCustomerId: String? = __converters.uuidToString(customerId)
        if (_tmpCustomerId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpCustomerId)
        }
        _stmt.bindText(2, __converters.uuidToString(vehicleId)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every vehicle of oldCustomerId to newCustomerId in one statement; when no vehicle has
   * the old id, nothing changes.
   */
  public override suspend fun replaceCustomer(oldCustomerId: Uuid, newCustomerId: Uuid) {
    val _sql: String = "UPDATE vehicle SET customer_id = ? WHERE customer_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(newCustomerId)!!)
        _stmt.bindText(2, __converters.uuidToString(oldCustomerId)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resolves each column index by name once, so the column order of SELECT * does not matter; it
   * throws if an expected column is missing.
   */
  private fun readList(_stmt: SQLiteStatement): List<VehicleEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customer_id")
    val _columnIndexOfPlateNumber: Int = getColumnIndexOrThrow(_stmt, "plate_number")
    val _columnIndexOfPlateState: Int = getColumnIndexOrThrow(_stmt, "plate_state")
    val _columnIndexOfMake: Int = getColumnIndexOrThrow(_stmt, "make")
    val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
    val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
    val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
    val _columnIndexOfVin: Int = getColumnIndexOrThrow(_stmt, "vin")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _result: MutableList<VehicleEntity> = mutableListOf()
    while (_stmt.step()) {
      // Nullable columns go through readNullableText or an isNull check. The customer id is
      // wrapped in CustomerId only when stringToUuid returns a value, so a NULL customer_id gives
      // a null customerId.
      _result.add(
        VehicleEntity(
          VehicleId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          __converters.stringToUuid(readNullableText(_stmt, _columnIndexOfCustomerId))?.let { CustomerId(it) },
          readNullableText(_stmt, _columnIndexOfPlateNumber),
          readNullableText(_stmt, _columnIndexOfPlateState),
          readNullableText(_stmt, _columnIndexOfMake),
          readNullableText(_stmt, _columnIndexOfModel),
          readNullableText(_stmt, _columnIndexOfColor),
          if (_stmt.isNull(_columnIndexOfYear)) null else _stmt.getLong(_columnIndexOfYear).toInt(),
          readNullableText(_stmt, _columnIndexOfVin),
          readNullableText(_stmt, _columnIndexOfDescription),
        ),
      )
    }
    return _result
  }

  /**
   * Checks isNull first so that a NULL column comes back as null instead of being read through
   * getText.
   */
  private fun readNullableText(_stmt: SQLiteStatement, _index: Int): String? =
    if (_stmt.isNull(_index)) null else _stmt.getText(_index)
}
