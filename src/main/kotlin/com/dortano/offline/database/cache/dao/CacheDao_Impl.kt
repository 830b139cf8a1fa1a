/*
 * Implements the quick word DAO on a Room database. Inserts go through an INSERT OR REPLACE
 * adapter, which binds the three ids through the converters and the two colours as text or NULL.
 * Every other method builds its SQL, wraps raw Uuids in typed ids and passes both to a run helper
 * inside performSuspending or createFlow. Deletes run in a transaction on a writable connection,
 * getByIds runs on a read-only connection, and observeWord re-runs whenever the quick_word table
 * changes.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.offline.database.cache.model.QuickWordEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [QuickWordDao] (the quick word DAO); its queries run
 * through the `CacheDao_Impl` helper functions beside it.
 */
public class CacheDao_Impl(
  __db: RoomDatabase,
) : QuickWordDao {
  private val __db: RoomDatabase = __db

  /**
   * This is internal rather than private, so code elsewhere in the module can use the same
   * converters as this class's adapter.
   */
  internal val __converters: TypeConverters = TypeConverters()

  private val __insertAdapterOfQuickWordEntity: EntityInsertAdapter<QuickWordEntity> = object : EntityInsertAdapter<QuickWordEntity>() {
    // Bind indexes one to seven follow this column order. A clashing key replaces the stored row.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quick_word` (`id`,`account_id`,`location_id`,`rank`,`value`,`text_color`,`background_color`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: QuickWordEntity) {
      statement.bindText(1, checkNotNull(__converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'QuickWordId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(__converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      // The location id is required just like the other two ids. A null string from the converter
      // throws IllegalStateException.
      statement.bindText(3, checkNotNull(__converters.modelIdToString(entity.locationId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'LocationId' to a NOT NULL column." })
      statement.bindText(4, entity.rank)
      statement.bindText(5, entity.value)
      // Both colours are optional and are bound as NULL when absent.
      val _tmpTextColor: String? = entity.textColor
      if (_tmpTextColor == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpTextColor)
      }
      val _tmpBackgroundColor: String? = entity.backgroundColor
      if (_tmpBackgroundColor == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpBackgroundColor)
      }
    }
  }

  /**
   * All words are written in one transaction, so a failing row rolls back the rest of this call.
   */
  public override suspend fun insertAll(words: List<QuickWordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuickWordEntity.insert(_connection, words)
  }

  /**
   * Runs the same DELETE as clearForAccount, so both remove every quick word of the account.
   */
  public override suspend fun deleteForAccount(accountId: Uuid) {
    val _sql: String = "DELETE FROM quick_word WHERE account_id = ?"
    return performSuspending(__db, false, true) { _connection -> runAccountUpdate(_connection, _sql, AccountId(accountId)) }
  }

  public override suspend fun getByIds(ids: List<QuickWordId>): List<QuickWordEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM quick_word WHERE id IN (")
    // Adds one placeholder per id: three ids make the SQL end in IN (?,?,?), so the SQL text
    // changes with the list size.
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection -> runQuickWordsQuery(_connection, _sql, ids) }
  }

  public override suspend fun clearForAccount(accountId: Uuid) {
    val _sql: String = "DELETE FROM quick_word WHERE account_id = ?"
    return performSuspending(__db, false, true) { _connection -> runAccountUpdate(_connection, _sql, AccountId(accountId)) }
  }

  public override suspend fun delete(id: QuickWordId) {
    val _sql: String = "DELETE FROM quick_word WHERE id = ?"
    return performSuspending(__db, false, true) { _connection -> runQuickWordUpdate(_connection, _sql, id) }
  }

  /** The quick words of one location of the account, by rank. */
  public override fun observeWord(accountId: Uuid, id: Uuid): Flow<List<QuickWordEntity>> {
    // The second argument is bound as a location id. Results come ordered by rank and are emitted
    // again whenever quick_word changes.
    val _sql: String = "SELECT * FROM quick_word WHERE account_id = ? AND location_id = ? ORDER BY rank"
    return createFlow(__db, false, arrayOf("quick_word")) { _connection ->
      runAccountLocationQuery(_connection, _sql, AccountId(accountId), LocationId(id))
    }
  }
}
