/*
 * Writes till count rows into the `till_count` table in batches, implementing TillCountDao. One
 * insert adapter, built in init, turns each entity's ids, kind, total and count time into column
 * values through a shared TypeConverters instance. insertAll hands the adapter the whole list
 * inside one writable transaction.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.dortano.offline.database.cache.model.TillCountEntity
import com.dortano.offline.database.converter.TypeConverters

import kotlin.reflect.KClass
import kotlin.uuid.Uuid

@Suppress("DEPRECATION", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
public class TillCountDaoImpl(
  __db: RoomDatabase,
) : TillCountDao {
  private val __db: RoomDatabase

  private val __converters: TypeConverters = TypeConverters()

  private val __insertAdapterOfTillCountEntity_1: EntityInsertAdapter<TillCountEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTillCountEntity_1 = object : EntityInsertAdapter<TillCountEntity>() {
      // The bind indices follow this column list: 1 id, 2 account_id, 3 session_id, 4 kind, 5
      // denominations, 6 total, 7 counted_by, 8 counted_at. INSERT OR REPLACE removes any existing
      // row that clashes with the new one on a unique or primary key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `till_count` (`id`,`account_id`,`session_id`,`kind`,`denominations`,`total`,`counted_by`,`counted_at`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TillCountEntity) {
        // Each of the four id wrappers (TillCountId, AccountId, TillSessionId, UserId) is checked
        // for a null uuid before conversion. A null throws IllegalStateException before that row
        // is written.
        val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillCountId' to a NOT NULL column." }
        val _tmpId: String? = __converters.uuidToString(_data)
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpId)
        }
        val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmpAccountId: String? = __converters.uuidToString(_data_1)
        if (_tmpAccountId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAccountId)
        }
        val _data_2: Uuid = checkNotNull(entity.sessionId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillSessionId' to a NOT NULL column." }
        val _tmpSessionId: String? = __converters.uuidToString(_data_2)
        if (_tmpSessionId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSessionId)
        }
        // The kind is stored as text from tillCountKindToString, or as NULL when the converter
        // returns null.
        val _tmpKind: String? = __converters.tillCountKindToString(entity.kind)
        if (_tmpKind == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpKind)
        }
        // denominations is bound as given, with no conversion and no null branch.
        statement.bindText(5, entity.denominations)
        // total is the only numeric column. moneyToLong yields a Long bound with bindLong, or NULL
        // when it returns null.
        val _tmpTotal: Long? = __converters.moneyToLong(entity.total)
        if (_tmpTotal == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpTotal)
        }
        val _data_3: Uuid = checkNotNull(entity.countedBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmpCountedBy: String? = __converters.uuidToString(_data_3)
        if (_tmpCountedBy == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCountedBy)
        }
        val _tmpCountedAt: String? = __converters.instantToString(entity.countedAt)
        if (_tmpCountedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCountedAt)
        }
      }
    }
  }

  /**
   * Every entity is inserted inside one transaction, so a failure in any row, such as a null uuid,
   * rolls back the rows already written in that call. An empty list writes nothing.
   */
  public override suspend fun insertAll(entities: List<TillCountEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTillCountEntity_1.insert(_connection, entities)
  }

  public companion object {
    public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
