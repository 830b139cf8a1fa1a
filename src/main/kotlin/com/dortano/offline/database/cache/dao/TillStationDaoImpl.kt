/*
 * Reads and writes rows of the till_station table for TillStationEntity. All writes go through one
 * insert adapter, which converts the twelve entity fields with TypeConverters and binds them to an
 * INSERT OR REPLACE inside a write transaction. Each read prepares its SELECT, binds the ids as
 * text, passes the statement to readList to build entities, and closes the statement in a finally
 * block. The observe methods wrap this in createFlow over the till_station table, so each emits
 * again after that table changes. getById runs its query once on a read-only connection.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.till.TillStationId
import com.dortano.offline.database.cache.model.TillStationEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [TillStationDao]. An account's list leaves out deleted
 * stations and is ordered by name; a station by id is found deleted or not.
 */
public class TillStationDaoImpl(
  __db: RoomDatabase,
) : TillStationDao {
  private val __db: RoomDatabase = __db

  /**
   * Converts ids, money, instants and the ownership mode to and from the text and integer values
   * kept in the columns.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * With INSERT OR REPLACE, a station whose row conflicts with an existing one replaces that row
   * instead of failing, so insert and insertAll also serve as updates.
   */
  private val __insertAdapterOfTillStationEntity: EntityInsertAdapter<TillStationEntity> = object : EntityInsertAdapter<TillStationEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `till_station` (`id`,`account_id`,`location_id`,`name`,`ownership_mode`,`opens_drawer`,`low_balance_threshold`,`is_active`,`created_at`,`modified_at`,`deleted_at`,`shared`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder indexes are 1-based and follow the column list in createQuery, so adding or
    // moving a column means changing both places; nullable fields bind NULL explicitly.
    protected override fun bind(statement: SQLiteStatement, entity: TillStationEntity) {
      // Throws IllegalStateException before any value is bound when the id holds no uuid, because
      // the id column is bound as non-null text.
      val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillStationId' to a NOT NULL column." }
      statement.bindText(1, __converters.uuidToString(_data)!!)
      val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      statement.bindText(2, __converters.uuidToString(_data_1)!!)
      val _tmpLocationId: String? = __converters.modelIdToString(entity.locationId)
      if (_tmpLocationId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpLocationId)
      }
      statement.bindText(4, entity.name)
      statement.bindText(5, __converters.ownershipModeToString(entity.ownershipMode)!!)
      // Booleans are stored as 1 or 0, and readList reads any non-zero value back as true.
      statement.bindLong(6, if (entity.opensDrawer) 1L else 0L)
      // The threshold is stored as the Long that moneyToLong gives; a missing threshold leaves the
      // column NULL, which readList maps back to null.
      val _tmpThreshold: Long? = __converters.moneyToLong(entity.lowBalanceThreshold)
      if (_tmpThreshold == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpThreshold)
      }
      statement.bindLong(8, if (entity.isActive) 1L else 0L)
      statement.bindText(9, __converters.instantToString(entity.createdAt)!!)
      statement.bindText(10, __converters.instantToString(entity.modifiedAt)!!)
      // A null deletedAt leaves the column NULL, which is what observeByAccount filters on; a set
      // value hides the station from that list but not from the id lookups.
      val _tmpDeletedAt: String? = __converters.instantToString(entity.deletedAt)
      if (_tmpDeletedAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpDeletedAt)
      }
      statement.bindLong(12, if (entity.shared) 1L else 0L)
    }
  }

  /**
   * All stations are written in one transaction, so an exception on any one of them rolls back
   * those written before it; an empty list writes nothing.
   */
  public override suspend fun insertAll(stations: List<TillStationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTillStationEntity.insert(_connection, stations)
  }

  public override suspend fun insert(station: TillStationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTillStationEntity.insert(_connection, station)
  }

  public override fun observeByAccount(accountId: Uuid): Flow<List<TillStationEntity>> {
    val _sql: String = "SELECT * FROM till_station WHERE account_id = ? AND deleted_at IS NULL ORDER BY name"
    // createFlow runs the block for the first emission and again each time the till_station table
    // is invalidated, emitting a fresh list every time.
    return createFlow(__db, false, arrayOf("till_station")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(AccountId(accountId))!!)
        readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeById(id: Uuid): Flow<TillStationEntity?> {
    val _sql: String = "SELECT * FROM till_station WHERE id = ?"
    return createFlow(__db, false, arrayOf("till_station")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(TillStationId(id))!!)
        // Takes the first matching row, so the flow emits null while no station has this id and
        // emits the row once one is inserted.
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read on a read-only connection that returns null when no row has this id.
   */
  public override suspend fun getById(id: Uuid): TillStationEntity? {
    val _sql: String = "SELECT * FROM till_station WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(TillStationId(id))!!)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both ids must match, so a station that belongs to another account yields null; deleted
   * stations are still returned.
   */
  public override fun observeByAccountAndId(accountId: Uuid, id: Uuid): Flow<TillStationEntity?> {
    val _sql: String = "SELECT * FROM till_station WHERE account_id = ? AND id = ?"
    return createFlow(__db, false, arrayOf("till_station")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(AccountId(accountId))!!)
        _stmt.bindText(2, __converters.modelIdToString(TillStationId(id))!!)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up every column index by name once before stepping, so the column order of SELECT * does
   * not matter; it throws if an expected column is absent.
   */
  private fun readList(_stmt: SQLiteStatement): List<TillStationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfLocationId: Int = getColumnIndexOrThrow(_stmt, "location_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfOwnershipMode: Int = getColumnIndexOrThrow(_stmt, "ownership_mode")
    val _columnIndexOfOpensDrawer: Int = getColumnIndexOrThrow(_stmt, "opens_drawer")
    val _columnIndexOfLowBalanceThreshold: Int = getColumnIndexOrThrow(_stmt, "low_balance_threshold")
    val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "is_active")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modified_at")
    val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
    val _columnIndexOfShared: Int = getColumnIndexOrThrow(_stmt, "shared")
    val _result: MutableList<TillStationEntity> = mutableListOf()
    // Each step moves to the next row and returns false after the last one, so an empty result
    // gives an empty list. Nullable columns are checked with isNull first because getLong would
    // read NULL as 0. Required values go through checkNotNull, which throws IllegalStateException
    // if a converter returns null.
    while (_stmt.step()) {
      _result.add(
        TillStationEntity(
          TillStationId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          if (_stmt.isNull(_columnIndexOfLocationId)) null else LocationId(__converters.stringToUuid(_stmt.getText(_columnIndexOfLocationId))),
          _stmt.getText(_columnIndexOfName),
          checkNotNull(__converters.stringToOwnershipMode(_stmt.getText(_columnIndexOfOwnershipMode))),
          _stmt.getLong(_columnIndexOfOpensDrawer) != 0L,
          if (_stmt.isNull(_columnIndexOfLowBalanceThreshold)) null else __converters.longToMoney(_stmt.getLong(_columnIndexOfLowBalanceThreshold)),
          _stmt.getLong(_columnIndexOfIsActive) != 0L,
          checkNotNull(__converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))),
          checkNotNull(__converters.stringToInstant(_stmt.getText(_columnIndexOfModifiedAt))),
          if (_stmt.isNull(_columnIndexOfDeletedAt)) null else __converters.stringToInstant(_stmt.getText(_columnIndexOfDeletedAt)),
          _stmt.getLong(_columnIndexOfShared) != 0L,
        ),
      )
    }
    return _result
  }
}
