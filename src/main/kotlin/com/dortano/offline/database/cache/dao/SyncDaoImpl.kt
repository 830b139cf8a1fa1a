/*
 * Stores and reads per-account, per-table sync progress rows in the `sync` table through Room,
 * implementing SyncDao. Writes go through one insert adapter that turns the account id and
 * timestamps into text columns. Both reads map result rows back into SyncEntity with the same
 * column-by-column decoding. The shared TypeConverters instance is the only path between model
 * types and stored text, so each stored value must round-trip through its to-string and
 * from-string pair. findSyncEntity runs once on a read-only connection, while observeSyncEntities
 * runs its query again whenever the `sync` table changes.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.dortano.core.model.AccountId
import com.dortano.offline.database.cache.model.SyncEntity
import com.dortano.offline.database.converter.TypeConverters

import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

@Suppress("DEPRECATION", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
public class SyncDaoImpl(
  __db: RoomDatabase,
) : SyncDao {
  /**
   * Database handle that every query runs against; it is assigned in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by the insert adapter and both readers, so writes and reads
   * use the same text encodings.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __insertAdapterOfSyncEntity: EntityInsertAdapter<SyncEntity>

  init {
    this.__db = __db
    // The column order in the SQL fixes the bind indices below: 1 table_name, 2 account_id, 3
    // timestamp, 4 last_id, 5 completed_at. With INSERT OR REPLACE, an existing row that clashes
    // with the new one on a unique or primary key is removed and the new row is written in its
    // place.
    this.__insertAdapterOfSyncEntity = object : EntityInsertAdapter<SyncEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync` (`table_name`,`account_id`,`timestamp`,`last_id`,`completed_at`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncEntity) {
        statement.bindText(1, entity.tableName)
        // A null uuid inside the AccountId fails here with IllegalStateException before any column
        // is bound, so it never reaches the database.
        val _data: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmpAccountId: String? = __converters.uuidToString(_data)
        // Any converter result may be null, and null is bound as SQL NULL rather than as text; the
        // same pattern repeats for the columns below.
        if (_tmpAccountId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAccountId)
        }
        val _tmpTimestamp: String? = __converters.instantToString(entity.timestamp)
        if (_tmpTimestamp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTimestamp)
        }
        // last_id is bound as plain text with no conversion.
        val _tmpLastId: String? = entity.lastId
        if (_tmpLastId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastId)
        }
        val _tmpCompletedAt: String? = __converters.instantToString(entity.completedAt)
        if (_tmpCompletedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCompletedAt)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (read-only false, transaction true), so the
   * single insert either completes or leaves the table unchanged.
   */
  public override suspend fun upsert(entity: SyncEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSyncEntity.insert(_connection, entity)
  }

  /**
   * Returns the matching row, or null when no row has both this account and this table name.
   */
  public override suspend fun findSyncEntity(accountId: AccountId, tableName: String): SyncEntity? {
    val _sql: String = "SELECT * FROM sync WHERE account_id = ? AND table_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The account is encoded here with modelIdToString, while the insert adapter encodes
        // accountId.uuid with uuidToString. Both must produce the same text, or stored rows will
        // not match this lookup.
        val _tmpAccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpAccountId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpAccountId)
        }
        _stmt.bindText(2, tableName)
        // Indices are looked up by name on the SELECT * result, so the code does not depend on
        // column order, and a missing column throws rather than reading the wrong field.
        val _columnIndexOfTableName: Int = getColumnIndexOrThrow(_stmt, "table_name")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLastId: Int = getColumnIndexOrThrow(_stmt, "last_id")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        val _result: SyncEntity?
        if (_stmt.step()) {
          val _tmpTableName: String
          _tmpTableName = _stmt.getText(_columnIndexOfTableName)
          val _tmpAccountId_1: AccountId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfAccountId)
          }
          // A stored NULL, or any text for which stringToUuid returns null, ends the read with
          // IllegalStateException from error().
          val _tmp_2: Uuid = __converters.stringToUuid(_tmp) ?:
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          _tmpAccountId_1 = AccountId(_tmp_2)
          val _tmpTimestamp: Instant?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfTimestamp)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfTimestamp)
          }
          // The timestamp text, possibly null, goes straight to stringToInstant, so the converter
          // decides what a NULL column becomes.
          _tmpTimestamp = __converters.stringToInstant(_tmp_1)
          val _tmpLastId: String?
          if (_stmt.isNull(_columnIndexOfLastId)) {
            _tmpLastId = null
          } else {
            _tmpLastId = _stmt.getText(_columnIndexOfLastId)
          }
          val _tmpCompletedAt: Instant?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCompletedAt))
          }
          _result = SyncEntity(_tmpTableName,_tmpAccountId_1,_tmpTimestamp,_tmpLastId,_tmpCompletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs on every path, including when a decoding error is thrown, so the statement is
        // always closed.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every sync row of the account, or an empty list when there are none. It emits again
   * after writes that touch the `sync` table.
   */
  public override fun observeSyncEntities(accountId: AccountId): Flow<List<SyncEntity>> {
    val _sql: String = "SELECT * FROM sync WHERE account_id = ?"
    // false means the query is not wrapped in a transaction; arrayOf("sync") names the table whose
    // changes start a new run.
    return createFlow(__db, false, arrayOf("sync")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmpAccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpAccountId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpAccountId)
        }
        val _columnIndexOfTableName: Int = getColumnIndexOrThrow(_stmt, "table_name")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLastId: Int = getColumnIndexOrThrow(_stmt, "last_id")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
        // A fresh list is built on each run, so every emission is a separate snapshot.
        val _result: MutableList<SyncEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncEntity
          val _tmpTableName: String
          _tmpTableName = _stmt.getText(_columnIndexOfTableName)
          val _tmpAccountId_1: AccountId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfAccountId)
          }
          // As in findSyncEntity, an undecodable account id throws. This fails the whole emission
          // instead of skipping that row.
          val _tmp_2: Uuid = __converters.stringToUuid(_tmp) ?:
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          _tmpAccountId_1 = AccountId(_tmp_2)
          val _tmpTimestamp: Instant?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfTimestamp)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfTimestamp)
          }
          _tmpTimestamp = __converters.stringToInstant(_tmp_1)
          val _tmpLastId: String?
          if (_stmt.isNull(_columnIndexOfLastId)) {
            _tmpLastId = null
          } else {
            _tmpLastId = _stmt.getText(_columnIndexOfLastId)
          }
          val _tmpCompletedAt: Instant?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCompletedAt))
          }
          _item = SyncEntity(_tmpTableName,_tmpAccountId_1,_tmpTimestamp,_tmpLastId,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both lists are empty for this DAO.
     */
    public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
