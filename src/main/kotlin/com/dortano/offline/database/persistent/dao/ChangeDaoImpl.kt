/*
 * Carries out the change-queue queries by hand against a RoomDatabase. getAll and every write go
 * through performSuspending, and writes run inside a transaction. The four per-owner flows share
 * observeOwner, which binds the owner id as text and reshapes the decoded rows. All reads decode
 * through readEntities. Owner ids and Change values cross into SQL as strings through the
 * converters held here, so owner filters match only while write and read use the same conversion.
 */
package com.dortano.offline.database.persistent.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.Change
import com.dortano.offline.database.converter.TypeConverters
import com.dortano.offline.database.persistent.changes.ChangeRepository
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [ChangeDao].
 */
public class ChangeDaoImpl(
  __db: RoomDatabase,
) : ChangeRepository {
  private val __db: RoomDatabase = __db

  private val __converters: TypeConverters = TypeConverters()

  private val __insertAdapterOfChangeEntity: EntityInsertAdapter<ChangeEntity> = object : EntityInsertAdapter<ChangeEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, and SQLite gives a NULL integer primary key a fresh
    // rowid larger than every id in the table. ChangeDao.insert passes 0, so each new change sorts
    // last under ORDER BY id, which keeps the queue in insertion order. A non-zero id is kept as
    // given, and OR ABORT makes a duplicate id fail.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `change` (`id`,`owner_id`,`type`,`change`,`last_error`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChangeEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, __converters.uuidToString(entity.ownerId)!!)
      statement.bindText(3, entity.type)
      statement.bindText(4, __converters.changeToString(entity.change)!!)
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpLastError)
      }
    }
  }

  private val __deleteAdapterOfChangeEntity: EntityDeleteOrUpdateAdapter<ChangeEntity> = object : EntityDeleteOrUpdateAdapter<ChangeEntity>() {
    // Deletes by primary key only, so the other fields of the passed entity play no part. An id
    // with no row deletes nothing.
    protected override fun createQuery(): String = "DELETE FROM `change` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ChangeEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  public override suspend fun insertEntity(entity: ChangeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChangeEntity.insert(_connection, entity)
  }

  public override suspend fun delete(entity: ChangeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfChangeEntity.handle(_connection, entity)
  }

  public override suspend fun getAll(): List<ChangeEntity> {
    val _sql: String = "SELECT * FROM `change` ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * ORDER BY id with LIMIT 1 gives the owner's oldest change, and firstOrNull maps an empty queue
   * to null.
   */
  public override fun observe(ownerId: Uuid): Flow<ChangeEntity?> = observeOwner("SELECT * FROM `change` WHERE owner_id = ? ORDER BY id LIMIT 1", ownerId) { it.firstOrNull() }

  public override fun status(ownerId: Uuid): Flow<ChangeEntity?> = observeOwner("SELECT * FROM `change` WHERE owner_id = ? ORDER BY id LIMIT 1", ownerId) { it.firstOrNull() }

  public override fun observeAll(ownerId: Uuid): Flow<List<ChangeEntity>> = observeOwner("SELECT * FROM `change` WHERE owner_id = ? ORDER BY id", ownerId) { it }

  public override fun errors(ownerId: Uuid): Flow<List<ChangeEntity>> = observeOwner("SELECT * FROM `change` WHERE owner_id = ? AND last_error IS NOT NULL ORDER BY id", ownerId) { it }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM `change` WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no row updates nothing and raises no error.
   */
  public override suspend fun recordError(id: Long, error: String) {
    val _sql: String = "UPDATE `change` SET last_error = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, error)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears last_error on all of the owner's changes, so errors() for that owner next emits an
   * empty list.
   */
  public override suspend fun clearErrored(ownerId: Uuid) {
    val _sql: String = "UPDATE `change` SET last_error = NULL WHERE owner_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(ownerId)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Shared by observe, status, observeAll and errors. createFlow runs the block again whenever the
   * change table is invalidated, including by another owner's rows. result then shapes the decoded
   * list: firstOrNull for the head flows and the list unchanged for the other two.
   */
  private fun <R> observeOwner(_sql: String, ownerId: Uuid, result: (List<ChangeEntity>) -> R): Flow<R> =
      createFlow(__db, false, arrayOf("change")) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          _stmt.bindText(1, __converters.uuidToString(ownerId)!!)
          result(readEntities(_stmt))
        } finally {
          _stmt.close()
        }
      }

  private fun readEntities(_stmt: SQLiteStatement): List<ChangeEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfChange: Int = getColumnIndexOrThrow(_stmt, "change")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
    val _result: MutableList<ChangeEntity> = mutableListOf()
    while (_stmt.step()) {
      // Owner id and change come back through the converters, and a null result from either throws
      // IllegalStateException via error. last_error is the only column read as nullable.
      val _tmpOwnerId: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfOwnerId))
          ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      val _tmpChange: Change = __converters.stringToChange(_stmt.getText(_columnIndexOfChange))
          ?: error("Expected NON-NULL 'com.dortano.core.model.Change', but it was NULL.")
      val _tmpLastError: String? = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError)
      _result.add(ChangeEntity(_stmt.getLong(_columnIndexOfId), _tmpOwnerId, _stmt.getText(_columnIndexOfType), _tmpChange, _tmpLastError))
    }
    return _result
  }
}
