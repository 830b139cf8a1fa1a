/*
 * Carries out the camera_settings queries against a RoomDatabase by hand. The four suspend calls
 * run inside performSuspending: reads are read-only and outside a transaction, writes are inside
 * one. Each prepared statement is closed in a finally block. The two lookups share readEntities to
 * decode rows, and observeAll passes its SQL and this DAO to CameraSettingsQuery. Ids cross into
 * SQL as text through the converters held here.
 */
package com.dortano.offline.database.persistent.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.IpCameraId
import com.dortano.offline.database.converter.TypeConverters
import com.dortano.offline.database.persistent.changes.CameraSettingsQuery
import com.dortano.offline.database.persistent.changes.PersistentRootDao
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CameraSettingsDao].
 */
public class CameraSettingsDaoImpl(
  __db: RoomDatabase,
) : PersistentRootDao {
  private val __db: RoomDatabase = __db

  internal val converters: TypeConverters = TypeConverters()

  private val __insertAdapterOfCameraSettingsEntity: EntityInsertAdapter<CameraSettingsEntity> = object : EntityInsertAdapter<CameraSettingsEntity>() {
    // The column order fixes the bind positions: id binds at 1, name at 2, and the seven nullable
    // columns at 3 to 9.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `camera_settings` (`id`,`name`,`service_type`,`service_name`,`address`,`capture_url`,`preview_url`,`username`,`password`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CameraSettingsEntity) {
      statement.bindText(1, converters.ipCameraIdToString(entity.id)!!)
      statement.bindText(2, entity.name)
      // The seven nullable fields are listed in column order, so element _i binds at position _i +
      // 3; for example address, element 2, binds at 5. Reordering this list without the column
      // list above would write values into the wrong columns.
      val _nullable: List<String?> = listOf(entity.type, entity.serviceName, entity.address, entity.streamUrl, entity.thumbnailUrl, entity.username, entity.password)
      _nullable.forEachIndexed { _i, _value ->
        if (_value == null) statement.bindNull(_i + 3) else statement.bindText(_i + 3, _value)
      }
    }
  }

  /**
   * createFlow runs the block again whenever camera_settings is invalidated, so collectors get a
   * fresh list after each upsert or delete made through this database.
   */
  public override fun observeAll(): Flow<List<CameraSettingsEntity>> =
      createFlow(__db, false, arrayOf("camera_settings")) { _connection ->
        CameraSettingsQuery("SELECT * FROM camera_settings ORDER BY name", this).queryCameraSettings(_connection)
      }

  public override suspend fun getById(id: IpCameraId): CameraSettingsEntity? {
    val _sql: String = "SELECT * FROM camera_settings WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.ipCameraIdToString(id)!!)
        readEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByName(name: String): CameraSettingsEntity? {
    val _sql: String = "SELECT * FROM camera_settings WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        readEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(entity: CameraSettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCameraSettingsEntity.insert(_connection, entity)
  }

  public override suspend fun deleteById(id: IpCameraId) {
    val _sql: String = "DELETE FROM camera_settings WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.ipCameraIdToString(id)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readEntities(_stmt: SQLiteStatement): List<CameraSettingsEntity> {
    // Column indices are looked up by name once per statement, in the order the entity constructor
    // takes them, so _text[k] below is the k-th constructor argument.
    val _columns: List<Int> = listOf("id", "name", "service_type", "service_name", "address", "capture_url", "preview_url", "username", "password")
        .map { getColumnIndexOrThrow(_stmt, it) }
    val _result: MutableList<CameraSettingsEntity> = mutableListOf()
    while (_stmt.step()) {
      val _text: List<String?> = _columns.map { if (_stmt.isNull(it)) null else _stmt.getText(it) }
      // If the converter returns null for the id column, error throws IllegalStateException. Name,
      // at _text[1], is forced non-null with !!.
      val _tmpId: IpCameraId = converters.stringToIpCameraId(_text[0])
          ?: error("Expected NON-NULL 'com.dortano.core.model.IpCameraId', but it was NULL.")
      _result.add(CameraSettingsEntity(_tmpId, _text[1]!!, _text[2], _text[3], _text[4], _text[5], _text[6], _text[7], _text[8]))
    }
    return _result
  }
}
