/*
 * Maps the category table to CategoryEntity one account at a time. upsert and insertAll share one
 * INSERT OR REPLACE adapter, so writing an existing key rewrites the whole row. Every read decodes
 * through readList, and each delete prepares one statement, steps it once and closes it.
 * Account-scoped reads bind account_id as text and sort by name; observe lists the category table,
 * so Room re-runs it after writes there.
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
import com.dortano.core.model.CategoryId
import com.dortano.offline.database.cache.model.CategoryEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CacheZoneDao].
 */
public class CategoryDaoImpl(
  __db: RoomDatabase,
) : CacheZoneDao {
  private val __db: RoomDatabase = __db

  private val __converters: TypeConverters = TypeConverters()

  /**
   * Five placeholders for five columns; bind fills them in the listed order.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity> = object : EntityInsertAdapter<CategoryEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `category` (`id`,`account_id`,`name`,`text_color`,`background_color`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
      // Both id columns are NOT NULL, so an id whose uuid is null throws IllegalStateException
      // here before anything is written.
      val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'CategoryId' to a NOT NULL column." }
      statement.bindText(1, _data.toString())
      val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      statement.bindText(2, _data_1.toString())
      statement.bindText(3, entity.name)
      // Both colors are optional: a null color is written as SQL NULL in column 4 or 5.
      val _tmpTextColor: String? = entity.textColor
      if (_tmpTextColor == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpTextColor)
      }
      val _tmpBackgroundColor: String? = entity.backgroundColor
      if (_tmpBackgroundColor == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpBackgroundColor)
      }
    }
  }

  /**
   * Runs as a write transaction over the shared adapter; upsert and insertAll differ only in
   * taking one entity or a list.
   */
  public override suspend fun upsert(entity: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, entity)
  }

  /**
   * Despite the name, a row whose key already exists is replaced, not rejected, because the
   * adapter uses INSERT OR REPLACE.
   */
  public override suspend fun insertAll(entities: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, entities)
  }

  /**
   * Emits the account's categories by name now and again on every change to the category table; an
   * account with no categories emits an empty list.
   */
  public override fun observe(accountId: Uuid): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM category WHERE account_id = ? ORDER BY name"
    return createFlow(__db, false, arrayOf("category")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(AccountId(accountId))!!)
        readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with the same query and order as observe.
   */
  public override suspend fun getAll(accountId: Uuid): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM category WHERE account_id = ? ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(AccountId(accountId))!!)
        readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on id alone; null when no row has it.
   */
  public override suspend fun getById(id: Uuid): CategoryEntity? {
    val _sql: String = "SELECT * FROM category WHERE id = ?"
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

  public override suspend fun getByName(accountId: Uuid, name: String): CategoryEntity? {
    // If an account has two categories with the same name, LIMIT 1 returns one of them, and with
    // no ORDER BY which one is not fixed.
    val _sql: String = "SELECT * FROM category WHERE account_id = ? AND name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.modelIdToString(AccountId(accountId))!!)
        _stmt.bindText(2, name)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that no row has changes nothing and does not throw.
   */
  public override suspend fun deleteById(id: Uuid) {
    val _sql: String = "DELETE FROM category WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(id)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one placeholder per id, e.g. three ids give DELETE FROM category WHERE id IN (?,?,?),
   * then binds them from index 1 upward in list order.
   */
  public override suspend fun deleteByIds(ids: List<CategoryId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM category WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: CategoryId in ids) {
          _stmt.bindText(_argIndex, __converters.modelIdToString(_item)!!)
          _argIndex++
        }
        // A DELETE returns no rows, so one step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resolves column indexes by name before the loop and turns every row into a CategoryEntity;
   * both ids and the name are read as non-null text, while each color column is checked for NULL
   * first.
   */
  private fun readList(_stmt: SQLiteStatement): List<CategoryEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "text_color")
    val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "background_color")
    val _result: MutableList<CategoryEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        CategoryEntity(
          CategoryId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          _stmt.getText(_columnIndexOfName),
          if (_stmt.isNull(_columnIndexOfTextColor)) null else _stmt.getText(_columnIndexOfTextColor),
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) null else _stmt.getText(_columnIndexOfBackgroundColor),
        ),
      )
    }
    return _result
  }
}
