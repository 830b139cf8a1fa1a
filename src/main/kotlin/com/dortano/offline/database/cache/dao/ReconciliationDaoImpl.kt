/*
 * Stores and reads reconciliation records in the `reconciliation` table of a RoomDatabase. Each
 * record is written through one of two insert adapters: a single insert fails on a clashing id,
 * while a batch insert replaces the clashing row. Reads come as flows that re-run when the table
 * changes, or as one suspending lookup of the newest amount for a commodity. All SQL runs on
 * connections lent by `performSuspending` or `createFlow`. All reads and writes share one
 * converter instance that turns ids, weights and instants into SQLite text and integer values and
 * back.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.ReconciliationEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Each model value is stored by one converter function and read back by its partner:
 * `uuidToString` with `stringToUuid`, `weightToLong` with `longToWeight`, and `instantToString`
 * with `stringToInstant`. Changing one side of a pair without the other makes stored rows
 * unreadable.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReconciliationDaoImpl(
  __db: RoomDatabase,
) : ReconciliationDao {
  /**
   * One converter instance serves both the writes and the reads of this class.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Every write and query in this class runs against this database. Both adapters and both flows
   * reach it only through the connections it lends.
   */
  private val __db: RoomDatabase

  /**
   * Used only by `insert`. It binds the same eight columns as the upsert adapter and differs only
   * in its conflict clause.
   */
  private val __insertAdapterOfReconciliationEntity: EntityInsertAdapter<ReconciliationEntity>

  /**
   * Used only by `insertAll`. It is the only path here that can silently overwrite an existing
   * reconciliation.
   */
  private val __upsertAdapterOfReconciliationEntity: EntityInsertAdapter<ReconciliationEntity>
  /**
   * Both adapters are built once per DAO and reused for every call, so their SQL text is prepared
   * from the same strings each time.
   */
  init {
    this.__db = __db
    // Its bind order must match the column list in `createQuery`. Parameter 1 is `id` and
    // parameter 8 is `created_by`, so moving a column in one place needs the same move in the
    // other.
    this.__insertAdapterOfReconciliationEntity = object : EntityInsertAdapter<ReconciliationEntity>() {
      // INSERT OR ABORT makes a clashing id fail the statement, so insert throws on a duplicate
      // rather than replacing it.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `reconciliation` (`id`,`account_id`,`commodity_id`,`amount`,`adjustment`,`notes`,`created_at`,`created_by`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds all eight parameters in column order, converting each model value through
      // `__converters` before it reaches the statement.
      protected override fun bind(statement: SQLiteStatement, entity: ReconciliationEntity) {
        // A null uuid inside the id is rejected here with an exception before anything is bound,
        // because the id column does not accept NULL.
        val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ReconciliationId' to a NOT NULL column." }
        // If the converter returns null for a present uuid, NULL is bound anyway. The insert then
        // fails at execution instead of here.
        val _tmp: String? = __converters.uuidToString(_data)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        // The account and commodity ids follow the same rule as the id: an empty uuid throws
        // before binding, and a converted value is bound as text.
        val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmp_1: String? = __converters.uuidToString(_data_1)
        if (_tmp_1 == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp_1)
        }
        val _data_2: Uuid = checkNotNull(entity.commodityId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column." }
        val _tmp_2: String? = __converters.uuidToString(_data_2)
        if (_tmp_2 == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp_2)
        }
        // Weights are stored as integers through the converter; a null from the converter is
        // written as NULL.
        val _tmp_3: Long? = __converters.weightToLong(entity.amount)
        if (_tmp_3 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_3)
        }
        val _tmp_4: Long? = __converters.weightToLong(entity.adjustment)
        if (_tmp_4 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_4)
        }
        // Notes need no converter and are bound as given, so a null note is stored as NULL.
        val _tmp_5: String? = entity.notes
        if (_tmp_5 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_5)
        }
        // Instants are stored as text, so the ORDER BY created_at in the queries sorts those
        // strings, not numeric time values.
        val _tmp_6: String? = __converters.instantToString(entity.createdAt)
        if (_tmp_6 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_6)
        }
        // The creator is checked last. An entity with a null creator uuid throws after parameters
        // 1 to 7 are bound, but before the statement runs.
        val _data_3: Uuid = checkNotNull(entity.createdBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmp_7: String? = __converters.uuidToString(_data_3)
        if (_tmp_7 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_7)
        }
      }
    }
    // Its `bind` repeats the insert adapter's binding step for step. Any change to a column's
    // conversion or position must be made in both adapters, or the two write paths will store
    // different values.
    this.__upsertAdapterOfReconciliationEntity = object : EntityInsertAdapter<ReconciliationEntity>() {
      // INSERT OR REPLACE deletes any row clashing on a unique key and writes this one, so a
      // repeated id overwrites the earlier row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `reconciliation` (`id`,`account_id`,`commodity_id`,`amount`,`adjustment`,`notes`,`created_at`,`created_by`) VALUES (?,?,?,?,?,?,?,?)"

      // Same eight bindings, same positions and same null checks as the insert adapter above.
      protected override fun bind(statement: SQLiteStatement, entity: ReconciliationEntity) {
        val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ReconciliationId' to a NOT NULL column." }
        val _tmp: String? = __converters.uuidToString(_data)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmp_1: String? = __converters.uuidToString(_data_1)
        if (_tmp_1 == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp_1)
        }
        val _data_2: Uuid = checkNotNull(entity.commodityId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column." }
        val _tmp_2: String? = __converters.uuidToString(_data_2)
        if (_tmp_2 == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp_2)
        }
        val _tmp_3: Long? = __converters.weightToLong(entity.amount)
        if (_tmp_3 == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp_3)
        }
        val _tmp_4: Long? = __converters.weightToLong(entity.adjustment)
        if (_tmp_4 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_4)
        }
        val _tmp_5: String? = entity.notes
        if (_tmp_5 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_5)
        }
        val _tmp_6: String? = __converters.instantToString(entity.createdAt)
        if (_tmp_6 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_6)
        }
        val _data_3: Uuid = checkNotNull(entity.createdBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmp_7: String? = __converters.uuidToString(_data_3)
        if (_tmp_7 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_7)
        }
      }
    }
  }

  /**
   * Runs as a write transaction on a writer connection, so a failed insert leaves no partial row.
   */
  public override suspend fun insert(entity: ReconciliationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReconciliationEntity.insert(_connection, entity)
  }

  // Uses the INSERT OR REPLACE adapter, so existing rows with the same id are overwritten.
  public override suspend fun insertAll(entities: List<ReconciliationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReconciliationEntity.insert(_connection, entities)
  }

  /**
   * The query has no tie-breaker after `created_at`. When two rows for a commodity store the same
   * `created_at` text, which one `LIMIT 1` returns is not fixed by the query.
   */
  public override fun observeReconciliations(commodityId: CommodityId): Flow<ReconciliationEntity?> {
    // Only the newest row by created_at is taken, so the flow carries the latest reconciliation
    // for the commodity, or null when none exists.
    val _sql: String = """
        |
        |            SELECT *
        |            FROM Reconciliation
        |            WHERE ? == commodity_id
        |            ORDER BY created_at DESC
        |            LIMIT 1
        |        
        """.trimMargin()
    // The flow re-runs this query whenever the Reconciliation table is written, so any insert,
    // including one for another commodity, makes it emit again.
    return createFlow(__db, false, arrayOf("Reconciliation")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally so a converter error does not leave it open on the
      // connection.
      try {
        // SQLite parameters are numbered from 1, and the query has exactly one placeholder, so
        // this index is never advanced.
        var _argIndex: Int = 1
        // The id is turned to text with the same converter family as the stored uuids, so the
        // comparison against commodity_id matches on text.
        val _tmp: String? = __converters.modelIdToString(commodityId)
        // When the converter yields null, NULL is bound. `? == commodity_id` is then never true in
        // SQL, so the flow emits null.
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Columns are looked up by name because SELECT * does not fix their order; a renamed or
        // missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // All indexes are resolved before `step`. A schema mismatch therefore fails on every run
        // of the flow, even when no row matches.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfAdjustment: Int = getColumnIndexOrThrow(_stmt, "adjustment")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
        val _result: ReconciliationEntity?
        if (_stmt.step()) {
          // This branch runs only when `step` found a matching row. Otherwise the result stays
          // null and the flow emits null.
          val _tmpId: ReconciliationId
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfId)
          }
          // Each required column that is NULL or fails to convert stops the read with an error
          // instead of building an entity with missing fields.
          val _tmp_2: Uuid? = __converters.stringToUuid(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = ReconciliationId(_tmp_2)
          }
          val _tmpAccountId: AccountId
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmp_4: Uuid? = __converters.stringToUuid(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpAccountId = AccountId(_tmp_4)
          }
          val _tmpCommodityId: CommodityId
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfCommodityId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfCommodityId)
          }
          val _tmp_6: Uuid? = __converters.stringToUuid(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCommodityId = CommodityId(_tmp_6)
          }
          // Amount is read with `getLong`, matching how `weightToLong` stored it. It becomes a
          // `Weight` only if `longToWeight` returns non-null.
          val _tmpAmount: Weight
          val _tmp_7: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfAmount)
          }
          // Here a NULL amount yields a null weight rather than an error, so a caller cannot tell
          // a NULL amount from no row.
          val _tmp_8: Weight? = __converters.longToWeight(_tmp_7)
          if (_tmp_8 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Weight', but it was NULL.")
          } else {
            _tmpAmount = _tmp_8
          }
          val _tmpAdjustment: Weight
          val _tmp_9: Long?
          if (_stmt.isNull(_columnIndexOfAdjustment)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(_columnIndexOfAdjustment)
          }
          val _tmp_10: Weight? = __converters.longToWeight(_tmp_9)
          if (_tmp_10 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Weight', but it was NULL.")
          } else {
            _tmpAdjustment = _tmp_10
          }
          // Notes is the only nullable column, so a NULL there becomes null instead of an error.
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // `created_at` is read back as text and parsed by `stringToInstant`. A stored string
          // that does not parse to an Instant ends the read with an error if the converter returns
          // null.
          val _tmpCreatedAt: Instant
          val _tmp_11: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_12: Instant? = __converters.stringToInstant(_tmp_11)
          if (_tmp_12 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_12
          }
          val _tmpCreatedBy: UserId
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfCreatedBy)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfCreatedBy)
          }
          val _tmp_14: Uuid? = __converters.stringToUuid(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedBy = UserId(_tmp_14)
          }
          // Arguments are positional in the order id, account, commodity, amount, adjustment,
          // notes, createdAt, createdBy. They must keep the same order as `ReconciliationEntity`'s
          // constructor parameters.
          _result = ReconciliationEntity(_tmpId,_tmpAccountId,_tmpCommodityId,_tmpAmount,_tmpAdjustment,_tmpNotes,_tmpCreatedAt,_tmpCreatedBy)
        } else {
          _result = null
        }
        // `step` is called once, so only the first row is turned into an entity. That row is the
        // newest one because of the ORDER BY and LIMIT.
        return@createFlow _result
      } finally {
        // The statement is prepared anew on each run of the flow, so it is closed on each run as
        // well.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one reconciliation by its raw uuid. It re-runs on every write to `Reconciliation`,
   * including writes for other ids. It emits null while no row has that id, and emits again after
   * `insertAll` replaces the row.
   */
  public override fun observeById(id: Uuid): Flow<ReconciliationEntity?> {
    // There is no LIMIT, but only the first row `step` yields is read. With a unique id there is
    // at most one row anyway.
    val _sql: String = "SELECT * FROM Reconciliation WHERE id = ?"
    // This flow is watched on the same table name as `observeReconciliations`, so one insert wakes
    // both flows.
    return createFlow(__db, false, arrayOf("Reconciliation")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is converted with `uuidToString`, the same function the adapters use for the `id`
        // column. The bound text therefore has the stored form, and `=` can match it.
        val _tmp: String? = __converters.uuidToString(id)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // From here on, the column lookup and row decoding repeat `observeReconciliations`
        // exactly. A change to one decoding must be made in both.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfAdjustment: Int = getColumnIndexOrThrow(_stmt, "adjustment")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
        val _result: ReconciliationEntity?
        if (_stmt.step()) {
          val _tmpId: ReconciliationId
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_2: Uuid? = __converters.stringToUuid(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = ReconciliationId(_tmp_2)
          }
          val _tmpAccountId: AccountId
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmp_4: Uuid? = __converters.stringToUuid(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpAccountId = AccountId(_tmp_4)
          }
          val _tmpCommodityId: CommodityId
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfCommodityId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfCommodityId)
          }
          val _tmp_6: Uuid? = __converters.stringToUuid(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCommodityId = CommodityId(_tmp_6)
          }
          val _tmpAmount: Weight
          val _tmp_7: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmp_8: Weight? = __converters.longToWeight(_tmp_7)
          if (_tmp_8 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Weight', but it was NULL.")
          } else {
            _tmpAmount = _tmp_8
          }
          val _tmpAdjustment: Weight
          val _tmp_9: Long?
          if (_stmt.isNull(_columnIndexOfAdjustment)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(_columnIndexOfAdjustment)
          }
          val _tmp_10: Weight? = __converters.longToWeight(_tmp_9)
          if (_tmp_10 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Weight', but it was NULL.")
          } else {
            _tmpAdjustment = _tmp_10
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpCreatedAt: Instant
          val _tmp_11: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_12: Instant? = __converters.stringToInstant(_tmp_11)
          if (_tmp_12 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_12
          }
          val _tmpCreatedBy: UserId
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfCreatedBy)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfCreatedBy)
          }
          val _tmp_14: Uuid? = __converters.stringToUuid(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedBy = UserId(_tmp_14)
          }
          // The entity is built only after every required field converted. Partial rows never
          // reach a collector.
          _result = ReconciliationEntity(_tmpId,_tmpAccountId,_tmpCommodityId,_tmpAmount,_tmpAdjustment,_tmpNotes,_tmpCreatedAt,_tmpCreatedBy)
        } else {
          _result = null
        }
        // A null result here means no row carries the given id.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the amount of the newest row for the commodity, or null when it has no rows;
   * opened as a read-only connection, unlike the writes above.
   */
  public override suspend fun getWeight(commodityId: CommodityId): Weight? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |            SELECT amount
        |            FROM Reconciliation
        |            WHERE ? == commodity_id
        |            ORDER BY created_at DESC
        |            LIMIT 1
        |        
        """.trimMargin()
    // The statement is prepared inside the read-only block and closed in `finally`, even if
    // binding or reading throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // This is the one placeholder, at SQLite's 1-based index.
      var _argIndex: Int = 1
      // The commodity is bound through `modelIdToString`, the same function
      // `observeReconciliations` uses. So both reads select the same rows for one commodity.
      val _tmp: String? = __converters.modelIdToString(commodityId)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      val _result: Weight?
      if (_stmt.step()) {
        // Index 0 is `amount`, because the query selects that column alone. No name lookup is
        // needed.
        val _tmp_1: Long?
        if (_stmt.isNull(0)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(0)
        }
        // Unlike the entity reads, a null from `longToWeight` is returned rather than raised. So
        // null can mean either that the newest row has no convertible amount or that there is no
        // row.
        _result = __converters.longToWeight(_tmp_1)
      } else {
        // No row for the commodity means no reconciliation weight, and the caller receives null.
        _result = null
      }
      // Only the newest row's amount is returned. Its adjustment and other fields are never read
      // here.
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * These functions report the converter classes and auto-migration specs this DAO needs, so the
   * database setup can supply them.
   */
  public companion object {
    /**
     * This class builds its own converters, so no converter classes are listed as required.
     */
    public fun requiredTypeConverters(): List<KClass<*>> = emptyList()

    /**
     * This DAO declares no auto-migration specs, so an empty list is returned.
     */
    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
