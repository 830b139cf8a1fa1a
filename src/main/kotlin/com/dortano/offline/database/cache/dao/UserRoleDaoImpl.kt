/*
 * Persists user-role rows in a RoomDatabase. Init builds two reusable statement adapters, one
 * insert-or-replace and one delete. Their bind functions turn a UserRoleEntity into SQL arguments,
 * with ids written as text by a shared TypeConverters and roles as fixed strings. insertAll and
 * delete hand a list to those adapters, while deleteByUserIds builds its own IN clause sized to
 * the list; all three run through performSuspending on the database.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.offline.database.cache.model.UserRoleEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class UserRoleDaoImpl(
    __db: RoomDatabase,
) : UserRoleDao {
  private val __db: RoomDatabase

  /**
   * Created here rather than passed in; the adapters and deleteByUserIds all use this one
   * instance.
   */
  private val __converter: TypeConverters

  private val __insertAdapterOfUserRoleEntity: EntityInsertAdapter<UserRoleEntity>

  private val __deleteAdapterOfUserRoleEntity: EntityDeleteOrUpdateAdapter<UserRoleEntity>
  init {
    this.__db = __db
    this.__converter = TypeConverters()
    this.__insertAdapterOfUserRoleEntity = object : EntityInsertAdapter<UserRoleEntity>() {
      // Placeholders 1 to 3 follow the column list, so bind must write user_id, role_id and
      // account_id in that order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_role` (`user_id`,`role_id`,`account_id`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserRoleEntity) {
        // checkNotNull throws IllegalStateException before anything is bound if the id wraps a
        // null uuid.
        val _tmp: Uuid = checkNotNull(entity.userId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmpConverted: String? = __converter.uuidToString(_tmp)
        if (_tmpConverted == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpConverted)
        }
        // role_id holds the strings from toRoleString, the same ones the delete adapter binds.
        statement.bindText(2, entity.roleId.toRoleString())
        val _tmp_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmpConverted_1: String? = __converter.uuidToString(_tmp_1)
        if (_tmpConverted_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpConverted_1)
        }
      }
    }
    this.__deleteAdapterOfUserRoleEntity = object : EntityDeleteOrUpdateAdapter<UserRoleEntity>() {
      // A row is matched on user_id and role_id only, so account_id is never bound for deletes.
      protected override fun createQuery(): String = "DELETE FROM `user_role` WHERE `user_id` = ? AND `role_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserRoleEntity) {
        val _tmp: Uuid = checkNotNull(entity.userId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmpConverted: String? = __converter.uuidToString(_tmp)
        if (_tmpConverted == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpConverted)
        }
        statement.bindText(2, entity.roleId.toRoleString())
      }
    }
  }

  public override suspend fun insertAll(entities: List<UserRoleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserRoleEntity.insert(_connection, entities)
  }

  /**
   * handleMultiple runs the delete once per entity in the list.
   */
  public override suspend fun delete(entities: List<UserRoleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfUserRoleEntity.handleMultiple(_connection, entities)
  }

  public override suspend fun deleteByUserIds(userIds: List<UserId>) {
    // The placeholder count tracks the list, so three ids give IN (?,?,?), and the SQL is rebuilt
    // on every call.
    val _stmtSql: String = buildString {
      append("DELETE FROM user_role WHERE user_id IN (")
      appendPlaceholders(this, userIds.size)
      append(")")
    }
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        // SQLite parameters are 1-based, so _argIndex runs from 1 to n and fills the placeholders
        // in the same order as userIds.
        var _argIndex: Int = 1
        for (_item: UserId in userIds) {
          val _tmpConverted: String? = __converter.modelIdToString(_item)
          if (_tmpConverted == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, _tmpConverted)
          }
          _argIndex++
        }
        // A single step executes the DELETE; no result rows are read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renaming any of these strings would leave rows written earlier unmatched by the delete
   * adapter.
   */
  private fun UserRole.toRoleString(): String = when (this) {
    UserRole.ADMIN -> "ADMIN"
    UserRole.MANAGER -> "MANAGER"
    UserRole.WEIGHMASTER -> "WEIGHMASTER"
    UserRole.CASHIER -> "CASHIER"
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
