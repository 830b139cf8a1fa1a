/*
 * Connects the two-table schema of PersistentDatabase to Room's runtime. TABLES and
 * CREATE_STATEMENTS in the companion feed table creation, dropping, invalidation tracking and
 * clearing, so a new table must be added to both lists and to the entity list of
 * PersistentDatabase. IDENTITY_HASH is handed to the open delegate and written into Room's master
 * table when the tables are created.
 */
package com.dortano.offline.database.persistent

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.dortano.offline.database.persistent.changes.ChangeRepository
import com.dortano.offline.database.persistent.changes.PersistentRootDao
import com.dortano.offline.database.persistent.dao.CameraSettingsDaoImpl
import com.dortano.offline.database.persistent.dao.ChangeDaoImpl
import kotlin.reflect.KClass

/**
 * Written by hand in the shape Room's processor gives: creates the tables, tells the invalidation
 * tracker which tables the DAOs observe, and hands out the DAO implementations.
 */
public class PersistentDatabase_Impl : PersistentDatabase() {
  /**
   * The DAO is built on first call and then reused. The PersistentRootDao handed out is a
   * CameraSettingsDaoImpl bound to this database.
   */
  private val _persistentRootDao: Lazy<PersistentRootDao> = lazy { CameraSettingsDaoImpl(this) }

  /**
   * This follows the same pattern, giving one ChangeDaoImpl per database instance, created lazily.
   */
  private val _changeRepository: Lazy<ChangeRepository> = lazy { ChangeDaoImpl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version, and the same hash serves as both the identity hash
    // and the legacy hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        // The statements run in list order, and IF NOT EXISTS lets a repeated run leave existing
        // tables untouched.
        for (statement in CREATE_STATEMENTS) {
          connection.execSQL(statement)
        }
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one master row, which holds the
        // current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        // Only the tables named in TABLES are dropped; room_master_table is left in place.
        for (table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$table`")
        }
      }

      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      // This starts invalidation tracking on the connection, so observers of the two tables
      // receive change notices.
      public override suspend fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The schema is reported valid without inspecting the connection.
      public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because the schema has no shadow tables or views, and the tracker
    // watches every name in TABLES.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  public override suspend fun clearAllTables() {
    // This empties every table in TABLES while keeping the tables themselves.
    performClear(this, false, *TABLES)
  }

  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  public override fun persistentRootDao(): PersistentRootDao = _persistentRootDao.value

  public override fun changeRepository(): ChangeRepository = _changeRepository.value

  private companion object {
    const val IDENTITY_HASH: String = "0b8e2d5f7c1a4e9b3d6f8a2c5e1b7d40"

    /**
     * The order matches CREATE_STATEMENTS, and these names are the ones dropped, tracked and
     * cleared.
     */
    val TABLES: Array<String> = arrayOf("change", "camera_settings")

    /**
     * The AUTOINCREMENT id of change never reuses a number, so ids grow in insertion order.
     * camera_settings is keyed by a text id.
     */
    val CREATE_STATEMENTS: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `change` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner_id` TEXT NOT NULL, `type` TEXT NOT NULL, `change` TEXT NOT NULL, `last_error` TEXT)",
        "CREATE TABLE IF NOT EXISTS `camera_settings` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `service_type` TEXT, `service_name` TEXT, `address` TEXT, `capture_url` TEXT, `preview_url` TEXT, `username` TEXT, `password` TEXT, PRIMARY KEY(`id`))",
    )
  }
}
