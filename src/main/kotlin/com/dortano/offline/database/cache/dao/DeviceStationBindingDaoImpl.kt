/*
 * Stores and reads device-to-station binding rows in the `device_station_binding` table through a
 * Room database. Both insert methods share one insert adapter. It converts each entity field to
 * text with the shared converters and writes with INSERT OR REPLACE, so a conflicting row is
 * overwritten rather than rejected. The two reads run the same single-row query, which skips rows
 * whose deleted_at is set: one runs once inside a suspending read, the other as a Flow that
 * re-runs when the table changes. Both reads map columns back by name and throw when a required
 * column converts to null.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.TillStationId
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Implements CacheAssetDao over the given RoomDatabase; each call borrows a connection through
 * performSuspending or createFlow instead of keeping one open.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
@OptIn(ExperimentalUuidApi::class)
internal class DeviceStationBindingDaoImpl(
  private val __db: RoomDatabase,
) : CacheAssetDao {
  /**
   * One converter instance serves the insert adapter and both queries, so the text written for a
   * value and the text parsed back come from the same converters.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Built once and reused by insert and insertAll, for a single entity or a whole list.
   */
  private val __insertAdapterOfDeviceStationBindingEntity: EntityInsertAdapter<DeviceStationBindingEntity> =
      object : EntityInsertAdapter<DeviceStationBindingEntity>() {
    // The column order here fixes the bind indexes 1 to 7 in bind, so a new column must be added
    // in both places. OR REPLACE turns a unique-key conflict into replacing the stored row, so
    // inserting an entity with an existing id acts as an update.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `device_station_binding` (`id`,`account_id`,`device_id`,`station_id`,`created_at`,`modified_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?)"

    // Each field is converted to text and bound at its fixed index. A converter result of null is
    // bound as SQL NULL instead of text.
    protected override fun bind(statement: SQLiteStatement, entity: DeviceStationBindingEntity) {
      // Value-class ids are unwrapped to their uuid before conversion
      val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'DeviceStationBindingId' to a NOT NULL column." }
      val _tmpid: String? = __converters.uuidToString(_data)
      if (_tmpid == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmpid)
      }
      val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmpaccountId: String? = __converters.uuidToString(_data_1)
      if (_tmpaccountId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpaccountId)
      }
      // DeviceId is handed whole to its own converter rather than unwrapped to a uuid like the
      // other ids.
      val _tmpdeviceId: String? = __converters.deviceIdToString(entity.deviceId)
      if (_tmpdeviceId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpdeviceId)
      }
      val _data_2: Uuid = checkNotNull(entity.stationId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillStationId' to a NOT NULL column." }
      val _tmpstationId: String? = __converters.uuidToString(_data_2)
      if (_tmpstationId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpstationId)
      }
      val _tmpcreatedAt: String? = __converters.instantToString(entity.createdAt)
      if (_tmpcreatedAt == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpcreatedAt)
      }
      val _tmpmodifiedAt: String? = __converters.instantToString(entity.modifiedAt)
      if (_tmpmodifiedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpmodifiedAt)
      }
      // deletedAt is the only field expected to be absent; a NULL here is what lets the row pass
      // the deleted_at IS NULL filter in both queries.
      val _tmpdeletedAt: String? = __converters.instantToString(entity.deletedAt)
      if (_tmpdeletedAt == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpdeletedAt)
      }
    }
  }

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the single insert as a
   * write inside a transaction.
   */
  public override suspend fun insert(entity: DeviceStationBindingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceStationBindingEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written in one transaction. If any entity throws while binding, the
   * exception leaves the transaction, so earlier rows from the same list are not kept. An empty
   * list writes nothing.
   */
  public override suspend fun insertAll(entities: List<DeviceStationBindingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceStationBindingEntity.insert(_connection, entities)
  }

  /**
   * The Flow emits the matching live binding, or null when there is none, and queries again each
   * time the table is invalidated.
   */
  public override fun observeByAccountAndDevice(accountId: AccountId, deviceId: DeviceId): Flow<DeviceStationBindingEntity?> {
    // trimMargin keeps a leading newline and indentation, which SQLite ignores. With LIMIT 1 and
    // no ORDER BY, several live rows for the same account and device yield one of them, in no
    // fixed order.
    val _sql: String = """
        |
        |        SELECT * FROM device_station_binding
        |        WHERE account_id = ? AND device_id = ? AND deleted_at IS NULL
        |        LIMIT 1
        |        
        """.trimMargin()
    // The table array is what ties re-emission to writes. A change to the query that reads another
    // table must list that table too, or its changes will not trigger a new result.
    return createFlow(__db, false, arrayOf("device_station_binding")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The account id is bound through modelIdToString, while insert stores it through
        // uuidToString on the unwrapped uuid. Rows match only while both produce the same text for
        // the same id.
        val _tmpaccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpaccountId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpaccountId)
        }
        _argIndex = 2
        val _tmpdeviceId: String? = __converters.deviceIdToString(deviceId)
        if (_tmpdeviceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpdeviceId)
        }
        // Columns are resolved by name, so the column order of SELECT * does not matter;
        // getColumnIndexOrThrow throws if a named column is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: DeviceStationBindingEntity?
        if (_stmt.step()) {
          val _tmpid: Uuid
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            // error() throws IllegalStateException, which ends the statement and surfaces the
            // failure to the Flow's collector.
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpid = _tmp_1
          }
          val _tmpaccountId_1: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            // The parsed uuid is wrapped back into AccountId here; the row id is wrapped later,
            // when the entity is built.
            _tmpaccountId_1 = AccountId(_tmp_3)
          }
          val _tmpdeviceId_1: DeviceId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmp_5: DeviceId? = __converters.stringToDeviceId(_tmp_4)
          // Device ids are parsed by their own converter; a null result, whether from a NULL
          // column or a failed parse, is treated as an error.
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.DeviceId', but it was NULL.")
          } else {
            _tmpdeviceId_1 = _tmp_5
          }
          val _tmpstationId: TillStationId
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfStationId)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfStationId)
          }
          val _tmp_7: Uuid? = __converters.stringToUuid(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpstationId = TillStationId(_tmp_7)
          }
          val _tmpcreatedAt: Instant
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_9: Instant? = __converters.stringToInstant(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpcreatedAt = _tmp_9
          }
          val _tmpmodifiedAt: Instant
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfModifiedAt)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfModifiedAt)
          }
          val _tmp_11: Instant? = __converters.stringToInstant(_tmp_10)
          if (_tmp_11 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpmodifiedAt = _tmp_11
          }
          val _tmpdeletedAt: Instant?
          val _tmp_12: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_12 = null
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfDeletedAt)
          }
          // Unlike the other columns, a null from the converter is accepted, since deletedAt is
          // nullable. The WHERE clause means rows returned here have deleted_at stored as NULL.
          _tmpdeletedAt = __converters.stringToInstant(_tmp_12)
          _result = DeviceStationBindingEntity(
            id = DeviceStationBindingId(_tmpid),
            accountId = _tmpaccountId_1,
            deviceId = _tmpdeviceId_1,
            stationId = _tmpstationId,
            createdAt = _tmpcreatedAt,
            modifiedAt = _tmpmodifiedAt,
            deletedAt = _tmpdeletedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when error() throws midway through the
        // mapping.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeByAccountAndDevice, with the same SQL, binding and mapping, returning
   * the current match or null.
   */
  public override suspend fun getByAccountAndDevice(accountId: AccountId, deviceId: DeviceId): DeviceStationBindingEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM device_station_binding
        |        WHERE account_id = ? AND device_id = ? AND deleted_at IS NULL
        |        LIMIT 1
        |        
        """.trimMargin()
    // isReadOnly true with inTransaction false runs the select as a plain read outside any
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same binding as the Flow version: account text from modelIdToString at index 1, device
        // text at index 2, NULL when a converter returns null.
        val _tmpaccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpaccountId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpaccountId)
        }
        _argIndex = 2
        val _tmpdeviceId: String? = __converters.deviceIdToString(deviceId)
        if (_tmpdeviceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpdeviceId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: DeviceStationBindingEntity?
        if (_stmt.step()) {
          val _tmpid: Uuid
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpid = _tmp_1
          }
          val _tmpaccountId_1: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpaccountId_1 = AccountId(_tmp_3)
          }
          val _tmpdeviceId_1: DeviceId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmp_5: DeviceId? = __converters.stringToDeviceId(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.DeviceId', but it was NULL.")
          } else {
            _tmpdeviceId_1 = _tmp_5
          }
          val _tmpstationId: TillStationId
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfStationId)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfStationId)
          }
          val _tmp_7: Uuid? = __converters.stringToUuid(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpstationId = TillStationId(_tmp_7)
          }
          val _tmpcreatedAt: Instant
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_9: Instant? = __converters.stringToInstant(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpcreatedAt = _tmp_9
          }
          val _tmpmodifiedAt: Instant
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfModifiedAt)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfModifiedAt)
          }
          val _tmp_11: Instant? = __converters.stringToInstant(_tmp_10)
          if (_tmp_11 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpmodifiedAt = _tmp_11
          }
          val _tmpdeletedAt: Instant?
          val _tmp_12: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_12 = null
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfDeletedAt)
          }
          // deletedAt is the only column allowed to stay null after conversion.
          _tmpdeletedAt = __converters.stringToInstant(_tmp_12)
          _result = DeviceStationBindingEntity(
            id = DeviceStationBindingId(_tmpid),
            accountId = _tmpaccountId_1,
            deviceId = _tmpdeviceId_1,
            stationId = _tmpstationId,
            createdAt = _tmpcreatedAt,
            modifiedAt = _tmpmodifiedAt,
            deletedAt = _tmpdeletedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed whether mapping returns a row, returns null or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so this DAO declares no required or suggested tables.
   */
  public companion object {
    public fun getRequiredTables(): List<KClass<*>> = emptyList()

    public fun getSuggestedTables(): List<KClass<*>> = emptyList()
  }
}
