/*
 * Stores and reads account-scoped price variable rows in the `price_variable` table, keeping each
 * change as its own row with an effective date. Writes go through one insert adapter that turns
 * each entity field into a SQL parameter via `TypeConverters`. Reads work the other way, turning
 * columns back into entities or instants. `getPriceVariablesAt` picks one row per variable name
 * for a point in time. `observeTimes` streams every effective date for an account and refreshes
 * whenever the table changes.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceVariableId
import com.dortano.offline.database.cache.model.PriceVariableEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

class PriceVariableDaoImpl(
  private val __db: RoomDatabase
) : PriceVariableDao {
  /**
   * One converter instance serves every bind and read, so stored text and numbers always
   * round-trip through the same conversions.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Shared by `insert` and `insertAll`, so single and batch writes bind columns the same way.
   */
  private val __insertAdapterOfPriceVariableEntity: EntityInsertAdapter<PriceVariableEntity> =
      object : EntityInsertAdapter<PriceVariableEntity>() {
    // `OR REPLACE` means that when a new row conflicts with an existing row on a unique key, the
    // old row is dropped and the new one is written, so the insert does not fail.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `price_variable` (`id`,`account_id`,`variable_name`,`current_value`,`description`,`effective_date`,`deleted`,`created_at`) VALUES (?,?,?,?,?,?,?,?)"

    // Parameter positions 1–8 follow the column list in `createQuery`, so adding or reordering a
    // column means changing both together.
    protected override fun bind(statement: SQLiteStatement, entity: PriceVariableEntity) {
      val _tmpId: Uuid? = entity.id.uuid
      // A null id throws before anything is bound, so the statement never runs with a missing key.
      if (_tmpId == null) {
        error("Cannot bind NULLABLE value 'uuid' of inline class 'PriceVariableId' to a NOT NULL column.")
      }
      val _tmpUuid: String? = __converters.uuidToString(_tmpId)
      if (_tmpUuid == null) statement.bindNull(1) else statement.bindText(1, _tmpUuid)
      val _tmpAccountId: Uuid? = entity.accountId.uuid
      if (_tmpAccountId == null) {
        error("Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column.")
      }
      val _tmpUuid_1: String? = __converters.uuidToString(_tmpAccountId)
      if (_tmpUuid_1 == null) statement.bindNull(2) else statement.bindText(2, _tmpUuid_1)
      val _tmpVariableName: String = entity.variableName
      statement.bindText(3, _tmpVariableName)
      val _tmpCurrentValue: PriceVariableValue = entity.currentValue
      val _tmp: Long? = __converters.priceVariableValueToLong(_tmpCurrentValue)
      if (_tmp == null) statement.bindNull(4) else statement.bindLong(4, _tmp)
      val _tmpDescription: String = entity.description
      statement.bindText(5, _tmpDescription)
      val _tmpEffectiveDate: Instant = entity.effectiveDate
      val _tmpInstant: String? = __converters.instantToString(_tmpEffectiveDate)
      if (_tmpInstant == null) statement.bindNull(6) else statement.bindText(6, _tmpInstant)
      val _tmpDeleted: Boolean = entity.deleted
      // Booleans are stored as 1 or 0, and the read side treats any nonzero value as true.
      statement.bindLong(7, if (_tmpDeleted) 1L else 0L)
      val _tmpCreatedAt: Instant = entity.createdAt
      val _tmpInstant_1: String? = __converters.instantToString(_tmpCreatedAt)
      if (_tmpInstant_1 == null) statement.bindNull(8) else statement.bindText(8, _tmpInstant_1)
    }
  }

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun insert(entity: PriceVariableEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPriceVariableEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written in one transaction.
   */
  public override suspend fun insertAll(entities: List<PriceVariableEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceVariableEntity.insert(_connection, entities)
  }

  // For each variable name, the newest row effective at the given time; variables whose newest row is deleted are left out.
  public override suspend fun getPriceVariablesAt(accountId: AccountId, at: Instant):
      List<PriceVariableEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        """
            |
            |            SELECT pv.*
            |            FROM price_variable pv
            |            WHERE pv.account_id = ?
            |                AND NOT pv.deleted
            |                AND pv.id = (
            |                    SELECT pv2.id
            |                    FROM price_variable pv2
            |                    WHERE pv2.account_id = pv.account_id
            |                        AND pv2.variable_name = pv.variable_name
            |                        AND datetime(pv2.effective_date, 'subsec') <= datetime(?, 'subsec')
            |                    ORDER BY datetime(pv2.effective_date, 'subsec') DESC,
            |                        datetime(pv2.created_at, 'subsec') DESC,
            |                        pv2.id DESC
            |                    LIMIT 1
            |                )
            |            ORDER BY pv.variable_name
            |        
            """.trimMargin()
    // The account id is bound to the first `?` and `at` to the second, which sits in the subquery
    // and limits candidate rows to those effective at or before `at`. Both timestamps go through
    // `datetime(..., 'subsec')`, so stored text and the bound instant are compared as normalized
    // times with fractional seconds, not as raw strings. Worked case: `fuel` has rows effective
    // 10:00 and 12:00. If `at` is 11:00, the 10:00 row is returned. If `at` is 13:00, the 12:00
    // row is returned, unless it is deleted; then `fuel` is left out rather than falling back to
    // 10:00.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmpId: AccountId = accountId
      val _tmpUuid: String? = __converters.modelIdToString(_tmpId)
      if (_tmpUuid == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, _tmpUuid)
      _argIndex = 2
      val _tmpAt: Instant = at
      val _tmpInstant: String? = __converters.instantToString(_tmpAt)
      if (_tmpInstant == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, _tmpInstant)
      // Column positions are looked up by name once before the loop, and the lookup throws if the
      // result has no such column.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfVariableName: Int = getColumnIndexOrThrow(_stmt, "variable_name")
      val _columnIndexOfCurrentValue: Int = getColumnIndexOrThrow(_stmt, "current_value")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfEffectiveDate: Int = getColumnIndexOrThrow(_stmt, "effective_date")
      val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _result: MutableList<PriceVariableEntity> = mutableListOf()
      // Each `step()` moves to the next row. If no variable is effective yet, the list comes back
      // empty.
      while (_stmt.step()) {
        val _item: PriceVariableEntity
        val _tmpId_1: PriceVariableId
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfId)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfId)
        }
        val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
        // A null or unconvertible required column throws and aborts the whole read, so no partial
        // list is returned.
        if (_tmp_1 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpId_1 = PriceVariableId(_tmp_1)
        }
        val _tmpAccountId_1: AccountId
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
          _tmpAccountId_1 = AccountId(_tmp_3)
        }
        val _tmpVariableName: String
        _tmpVariableName = _stmt.getText(_columnIndexOfVariableName)
        val _tmpCurrentValue: PriceVariableValue
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfCurrentValue)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfCurrentValue)
        }
        val _tmp_5: PriceVariableValue? = __converters.longToPriceVariableValue(_tmp_4)
        if (_tmp_5 == null) {
          error("Expected NON-NULL 'com.dortano.core.common.`value`.PriceVariableValue', but it was NULL.")
        } else {
          _tmpCurrentValue = _tmp_5
        }
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpEffectiveDate: Instant
        val _tmp_6: String?
        if (_stmt.isNull(_columnIndexOfEffectiveDate)) {
          _tmp_6 = null
        } else {
          _tmp_6 = _stmt.getText(_columnIndexOfEffectiveDate)
        }
        val _tmp_7: Instant? = __converters.stringToInstant(_tmp_6)
        if (_tmp_7 == null) {
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        } else {
          _tmpEffectiveDate = _tmp_7
        }
        val _tmpDeleted: Boolean
        val _tmp_8: Int
        // Any nonzero stored value reads as deleted.
        _tmp_8 = _stmt.getLong(_columnIndexOfDeleted).toInt()
        _tmpDeleted = _tmp_8 != 0
        val _tmpCreatedAt: Instant
        val _tmp_9: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmp_9 = null
        } else {
          _tmp_9 = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmp_10: Instant? = __converters.stringToInstant(_tmp_9)
        if (_tmp_10 == null) {
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        } else {
          _tmpCreatedAt = _tmp_10
        }
        _item =
            PriceVariableEntity(_tmpId_1,_tmpAccountId_1,_tmpVariableName,_tmpCurrentValue,_tmpDescription,_tmpEffectiveDate,_tmpDeleted,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      // The statement is closed in `finally`, so it is released even when a row fails to decode.
      _stmt.close()
    }
  }

  /**
   * The list covers every row for the account, including deleted and superseded ones. It has no
   * set order and can repeat the same instant.
   */
  public override fun observeTimes(accountId: AccountId): Flow<List<Instant>> {
    val _sql: String = "SELECT effective_date FROM price_variable WHERE account_id = ?"
    // Listing `price_variable` makes the flow run the query again and emit a new list after each
    // change to that table.
    return createFlow(__db, false, arrayOf("price_variable")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpId: AccountId = accountId
        val _tmpUuid: String? = __converters.modelIdToString(_tmpId)
        if (_tmpUuid == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, _tmpUuid)
        val _result: MutableList<Instant> = mutableListOf()
        while (_stmt.step()) {
          val _item: Instant
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          val _tmp_1: Instant? = __converters.stringToInstant(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _item = _tmp_1
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so this DAO declares no extra converter classes or dependencies.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    public fun getDependencies(): List<KClass<*>> = emptyList()
  }
}
