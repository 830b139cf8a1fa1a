/*
 * Saves and reads till sessions in the `till_session` SQLite table through Room. Writes go through
 * one shared insert adapter, which binds an entity's 13 fields to placeholders in a fixed column
 * order. Reads bind their query arguments through `TypeConverters`, look up each column by name,
 * and rebuild a `TillSessionEntity`. A read fails with IllegalStateException when a required
 * column comes back null from its converter. The two single-row lookups and the open-session query
 * each repeat this mapping inline, while the two list queries pass their bound statement to
 * `readList`. Flow-returning methods query again whenever Room reports a change to `till_session`,
 * and every prepared statement is closed in a `finally` block, whether mapping succeeds or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.`value`.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.offline.database.cache.model.TillSessionEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the `till_session` table. Each method maps between `TillSessionEntity` and the 13
 * stored columns through the shared `TypeConverters`.
 */
@Suppress("ktlint", "KDOC")
public class TillSessionDaoImpl(
    __db: RoomDatabase,
) : TillSessionDao {
    /**
     * Every method hands this database to Room's `performSuspending` or `createFlow`, which supply
     * the connection. No method here opens or holds a connection itself.
     */
    private val __db: RoomDatabase

    /**
     * Built once in `init` and reused by both insert methods, so the INSERT text and the code that
     * fills its placeholders live in one place.
     */
    private val _insertAdapter: EntityInsertAdapter<TillSessionEntity>

    /**
     * Every conversion in both directions in this class goes through this one private instance. A
     * row is only found again if the text this instance produces for ids and instants on lookup
     * matches the text it wrote on insert.
     */
    private val converters: TypeConverters = TypeConverters()

    init {
        // The field and the constructor parameter share a name. Inside `init`, the bare `__db`
        // refers to the parameter, so `this.` is needed to reach the field.
        this.__db = __db
        // Shared by `insert` and `insertAll`. `bind` must fill placeholders 1..13 in exactly the
        // column order of the INSERT text. Adding, removing or reordering a column means changing
        // both together.
        this._insertAdapter = object : EntityInsertAdapter<TillSessionEntity>() {
            // OR REPLACE means a row whose key already exists is overwritten, not rejected. Saving
            // the same session again replaces every column, including resetting fields the new
            // entity leaves null.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `till_session` (`id`,`account_id`,`station_id`,`user_id`,`opened_by`,`closed_by`,`opening_float`,`closing_actual`,`closing_expected`,`variance`,`opened_at`,`closed_at`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Fills one row's placeholders, numbered from 1 as SQLite requires. The first three
            // ids and `opened_by` pass through checkNotNull. If any of them is missing, an
            // IllegalStateException is thrown from here before the statement runs for that row.
            protected override fun bind(statement: SQLiteStatement, entity: TillSessionEntity) {
                // The id wrappers hold a nullable uuid, but these columns are NOT NULL. A missing
                // value throws here, before anything is written, instead of letting SQLite reject
                // it later.
                val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillSessionId' to a NOT NULL column." }
                // Ids are written as the text that `uuidToString` produces, and every read parses
                // them back with `stringToUuid`. The two must stay inverse to each other, or a row
                // written here fails to load later.
                val _tmp: String? = converters.uuidToString(_data)
                if (_tmp == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, _tmp)
                }
                // Placeholder 2, `account_id`, is the mandatory filter in `observeInRange`. A
                // session saved under one account is therefore never listed there for another
                // account.
                val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
                val _tmp_1: String? = converters.uuidToString(_data_1)
                if (_tmp_1 == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmp_1)
                }
                // Placeholder 3, `station_id`, is the column that `observeOpenByStation` and
                // `observeHistory` select on.
                val _data_2: Uuid = checkNotNull(entity.stationId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TillStationId' to a NOT NULL column." }
                val _tmp_2: String? = converters.uuidToString(_data_2)
                if (_tmp_2 == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmp_2)
                }
                // `user_id` is optional. A null wrapper or a null uuid both become SQL NULL, and
                // the converter is skipped.
                val _tmp_3: String? = entity.userId?.uuid?.let { converters.uuidToString(it) }
                // A session without a user gets NULL at placeholder 4. `observeHistory` called
                // with a userId never returns such a row, because `user_id = ?` is not true for
                // NULL.
                if (_tmp_3 == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmp_3)
                }
                // `opened_by` is required here, while `user_id` above is optional. Nothing in this
                // DAO ties the two values to each other.
                val _data_4: Uuid = checkNotNull(entity.openedBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
                val _tmp_4: String? = converters.uuidToString(_data_4)
                if (_tmp_4 == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmp_4)
                }
                // `closed_by` stays NULL while the session is open. It is set together with the
                // closing fields.
                val _tmp_5: String? = entity.closedBy?.uuid?.let { converters.uuidToString(it) }
                if (_tmp_5 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmp_5)
                }
                // Money is stored as a Long through the converter. `opening_float` is always
                // expected on read, so a null here yields a row that fails to load.
                val _tmp_6: Long? = converters.moneyToLong(entity.openingFloat)
                if (_tmp_6 == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmp_6)
                }
                // The three closing amounts are nullable and stay NULL until the session is
                // closed.
                val _tmp_7: Long? = converters.moneyToLong(entity.closingActual)
                if (_tmp_7 == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmp_7)
                }
                // The three amounts go to placeholders 8, 9 and 10. That order must match
                // `closing_actual`, `closing_expected` and `variance` in the INSERT text, because
                // all three are Longs and a swap would not be caught by the types.
                val _tmp_8: Long? = converters.moneyToLong(entity.closingExpected)
                if (_tmp_8 == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, _tmp_8)
                }
                // `variance` is stored exactly as the entity holds it. This DAO does not derive it
                // from the actual and expected amounts.
                val _tmp_9: Long? = converters.moneyToLong(entity.variance)
                if (_tmp_9 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmp_9)
                }
                // Instants are stored as text through the converter. The range filters in
                // `observeInRange` compare this text directly, so they depend on the converter's
                // text form.
                val _tmp_10: String? = converters.instantToString(entity.openedAt)
                if (_tmp_10 == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmp_10)
                }
                // A NULL `closed_at` marks the session as open. `observeOpenByStation` selects on
                // exactly that condition.
                val _tmp_11: String? = converters.instantToString(entity.closedAt)
                if (_tmp_11 == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmp_11)
                }
                // `note` needs no converter. The string is bound as text as given, and null
                // becomes SQL NULL.
                val _tmp_12: String? = entity.note
                if (_tmp_12 == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmp_12)
                }
            }
        }
    }

    /**
     * Runs as a write inside one transaction. If any row fails to bind, for example because of a
     * missing id, the whole list is rolled back, not just that row. An empty list writes nothing.
     */
    public override suspend fun insertAll(rows: List<TillSessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        _insertAdapter.insert(_connection, rows)
    }

    /**
     * Single-row form of `insertAll`, with the same replace-on-conflict behaviour.
     */
    public override suspend fun insert(row: TillSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
        _insertAdapter.insert(_connection, row)
    }

    /**
     * Emits the row for `id`, or null when none exists. The query runs again whenever
     * `till_session` changes, so a later insert or replace of that id produces a new emission.
     */
    public override fun observeById(id: TillSessionId): Flow<TillSessionEntity?> {
        val _sql: String = "SELECT * FROM till_session WHERE id = ?"
        // The `false` argument runs each query outside a transaction. Only changes to the listed
        // `till_session` table trigger a new query. Changes to other tables do not.
        return createFlow(__db, false, arrayOf("till_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // A fresh statement is prepared on every run of the query. The `finally` below closes
            // it even when a row fails to convert.
            try {
                // The query has a single placeholder, so the index stays at 1.
                var _argIndex: Int = 1
                // The id is bound through its own converter rather than the uuid one. The stored
                // text must match what `uuidToString` wrote for `id` at insert time, or nothing is
                // found.
                val _tmp: String? = converters.modelIdToString(id)
                // If the converter returns null, NULL is bound. `id = NULL` is never true in SQL,
                // so the flow would then emit null as if the row did not exist.
                if (_tmp == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp)
                }
                // Column positions come from the result set, not from the entity. A column missing
                // from `SELECT *` throws here rather than returning a partial entity.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
                val _columnIndexOfOpenedBy: Int = getColumnIndexOrThrow(_stmt, "opened_by")
                val _columnIndexOfClosedBy: Int = getColumnIndexOrThrow(_stmt, "closed_by")
                val _columnIndexOfOpeningFloat: Int = getColumnIndexOrThrow(_stmt, "opening_float")
                val _columnIndexOfClosingActual: Int = getColumnIndexOrThrow(_stmt, "closing_actual")
                val _columnIndexOfClosingExpected: Int = getColumnIndexOrThrow(_stmt, "closing_expected")
                val _columnIndexOfVariance: Int = getColumnIndexOrThrow(_stmt, "variance")
                val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "opened_at")
                val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closed_at")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                // This is assigned exactly once on each branch below. The compiler therefore
                // checks that both the found and the not-found paths produce a value.
                val _result: TillSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: TillSessionId
                    val _tmp_1: String?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getText(_columnIndexOfId)
                    }
                    // Example: if the `id` column is NULL, `_tmp_1` is null. If the converter then
                    // returns null, the next check stops the read before any entity is built.
                    val _tmp_2: Uuid? = converters.stringToUuid(_tmp_1)
                    if (_tmp_2 == null) {
                        // A NULL in a non-null column, or a text the converter cannot turn back
                        // into a uuid, fails the whole read with IllegalStateException. The flow
                        // then terminates with that error.
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        // The parsed uuid is wrapped in the typed id that the entity holds. The
                        // same wrapping follows for account, station and user ids.
                        _tmpId = TillSessionId(_tmp_2)
                    }
                    val _tmpAccountId: AccountId
                    val _tmp_3: String?
                    if (_stmt.isNull(_columnIndexOfAccountId)) {
                        _tmp_3 = null
                    } else {
                        _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
                    }
                    val _tmp_4: Uuid? = converters.stringToUuid(_tmp_3)
                    if (_tmp_4 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_4)
                    }
                    val _tmpStationId: TillStationId
                    val _tmp_5: String?
                    if (_stmt.isNull(_columnIndexOfStationId)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getText(_columnIndexOfStationId)
                    }
                    val _tmp_6: Uuid? = converters.stringToUuid(_tmp_5)
                    if (_tmp_6 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpStationId = TillStationId(_tmp_6)
                    }
                    // A NULL column gives a null `UserId` directly, and no conversion is
                    // attempted.
                    val _tmpUserId: UserId?
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null
                    } else {
                        val _tmp_7: String?
                        if (_stmt.isNull(_columnIndexOfUserId)) {
                            _tmp_7 = null
                        } else {
                            _tmp_7 = _stmt.getText(_columnIndexOfUserId)
                        }
                        val _tmp_8: Uuid? = converters.stringToUuid(_tmp_7)
                        if (_tmp_8 == null) {
                            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        } else {
                            _tmpUserId = UserId(_tmp_8)
                        }
                    }
                    // `opened_by` takes the required path, like the first three ids. `user_id` and
                    // `closed_by` take the nullable path, where a NULL column yields null instead
                    // of an error.
                    val _tmpOpenedBy: UserId
                    val _tmp_9: String?
                    if (_stmt.isNull(_columnIndexOfOpenedBy)) {
                        _tmp_9 = null
                    } else {
                        _tmp_9 = _stmt.getText(_columnIndexOfOpenedBy)
                    }
                    val _tmp_10: Uuid? = converters.stringToUuid(_tmp_9)
                    if (_tmp_10 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpOpenedBy = UserId(_tmp_10)
                    }
                    // `closed_by` follows the same optional pattern as `user_id`: a NULL column
                    // gives null, while a value that is present must still convert.
                    val _tmpClosedBy: UserId?
                    if (_stmt.isNull(_columnIndexOfClosedBy)) {
                        _tmpClosedBy = null
                    } else {
                        val _tmp_11: String?
                        if (_stmt.isNull(_columnIndexOfClosedBy)) {
                            _tmp_11 = null
                        } else {
                            _tmp_11 = _stmt.getText(_columnIndexOfClosedBy)
                        }
                        val _tmp_12: Uuid? = converters.stringToUuid(_tmp_11)
                        if (_tmp_12 == null) {
                            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        } else {
                            _tmpClosedBy = UserId(_tmp_12)
                        }
                    }
                    // `opening_float` is read with getLong, matching the Long that the insert
                    // bound through `moneyToLong`.
                    val _tmpOpeningFloat: Money
                    val _tmp_13: Long?
                    if (_stmt.isNull(_columnIndexOfOpeningFloat)) {
                        _tmp_13 = null
                    } else {
                        // getLong is called only after the NULL check. In SQLite, a NULL read as
                        // an integer comes back as 0, which would turn a missing amount into a
                        // zero amount.
                        _tmp_13 = _stmt.getLong(_columnIndexOfOpeningFloat)
                    }
                    val _tmp_14: Money? = converters.longToMoney(_tmp_13)
                    if (_tmp_14 == null) {
                        error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
                    } else {
                        _tmpOpeningFloat = _tmp_14
                    }
                    val _tmpClosingActual: Money?
                    val _tmp_15: Long?
                    if (_stmt.isNull(_columnIndexOfClosingActual)) {
                        _tmp_15 = null
                    } else {
                        _tmp_15 = _stmt.getLong(_columnIndexOfClosingActual)
                    }
                    // The nullable money columns pass straight through the converter, so NULL
                    // stays null.
                    _tmpClosingActual = converters.longToMoney(_tmp_15)
                    val _tmpClosingExpected: Money?
                    val _tmp_16: Long?
                    if (_stmt.isNull(_columnIndexOfClosingExpected)) {
                        _tmp_16 = null
                    } else {
                        _tmp_16 = _stmt.getLong(_columnIndexOfClosingExpected)
                    }
                    _tmpClosingExpected = converters.longToMoney(_tmp_16)
                    val _tmpVariance: Money?
                    val _tmp_17: Long?
                    if (_stmt.isNull(_columnIndexOfVariance)) {
                        _tmp_17 = null
                    } else {
                        _tmp_17 = _stmt.getLong(_columnIndexOfVariance)
                    }
                    _tmpVariance = converters.longToMoney(_tmp_17)
                    // `opened_at` is required. If `stringToInstant` gives null, the read ends with
                    // an error instead of falling back to any default time.
                    val _tmpOpenedAt: Instant
                    val _tmp_18: String?
                    if (_stmt.isNull(_columnIndexOfOpenedAt)) {
                        _tmp_18 = null
                    } else {
                        _tmp_18 = _stmt.getText(_columnIndexOfOpenedAt)
                    }
                    val _tmp_19: Instant? = converters.stringToInstant(_tmp_18)
                    if (_tmp_19 == null) {
                        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpOpenedAt = _tmp_19
                    }
                    val _tmpClosedAt: Instant?
                    val _tmp_20: String?
                    if (_stmt.isNull(_columnIndexOfClosedAt)) {
                        _tmp_20 = null
                    } else {
                        _tmp_20 = _stmt.getText(_columnIndexOfClosedAt)
                    }
                    _tmpClosedAt = converters.stringToInstant(_tmp_20)
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    // The constructor is called by position, so this argument order must follow
                    // `TillSessionEntity`'s parameters. Swapping two arguments of the same type,
                    // such as the three closing amounts or the two instants, would still compile
                    // but would put the values in the wrong fields.
                    _result = TillSessionEntity(_tmpId, _tmpAccountId, _tmpStationId, _tmpUserId, _tmpOpenedBy, _tmpClosedBy, _tmpOpeningFloat, _tmpClosingActual, _tmpClosingExpected, _tmpVariance, _tmpOpenedAt, _tmpClosedAt, _tmpNote)
                } else {
                    // No matching row is reported as null, not as an error.
                    _result = null
                }
                // The entity is fully built before the `finally` below closes the statement.
                // Nothing read from the statement is used after it is closed.
                return@createFlow _result
            } finally {
                // This runs on the return path and on the error path alike, so each run of the
                // flow releases its statement.
                _stmt.close()
            }
        }
    }

    /**
     * One-shot, read-only lookup with no transaction. It returns the same mapping as `observeById`
     * but does not watch for changes.
     */
    public override suspend fun getById(id: TillSessionId): TillSessionEntity? = performSuspending(__db, true, false) { _connection ->
        val _sql: String = "SELECT * FROM till_session WHERE id = ?"
        // The statement is prepared on the connection Room passes to this block. It is closed in
        // `finally` before that connection goes back to Room.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // The id is bound exactly as in `observeById`, so both methods find the same row for a
            // given id.
            val _tmp: String? = converters.modelIdToString(id)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // Column positions are resolved before `step()`. A result set missing one of these
            // columns therefore throws even when no row matches the id.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
            val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
            val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
            val _columnIndexOfOpenedBy: Int = getColumnIndexOrThrow(_stmt, "opened_by")
            val _columnIndexOfClosedBy: Int = getColumnIndexOrThrow(_stmt, "closed_by")
            val _columnIndexOfOpeningFloat: Int = getColumnIndexOrThrow(_stmt, "opening_float")
            val _columnIndexOfClosingActual: Int = getColumnIndexOrThrow(_stmt, "closing_actual")
            val _columnIndexOfClosingExpected: Int = getColumnIndexOrThrow(_stmt, "closing_expected")
            val _columnIndexOfVariance: Int = getColumnIndexOrThrow(_stmt, "variance")
            val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "opened_at")
            val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closed_at")
            val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
            val _result: TillSessionEntity?
            if (_stmt.step()) {
                val _tmpId: TillSessionId
                val _tmp_1: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmp_1 = null
                } else {
                    _tmp_1 = _stmt.getText(_columnIndexOfId)
                }
                val _tmp_2: Uuid? = converters.stringToUuid(_tmp_1)
                if (_tmp_2 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpId = TillSessionId(_tmp_2)
                }
                val _tmpAccountId: AccountId
                val _tmp_3: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_4: Uuid? = converters.stringToUuid(_tmp_3)
                if (_tmp_4 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpAccountId = AccountId(_tmp_4)
                }
                val _tmpStationId: TillStationId
                val _tmp_5: String?
                if (_stmt.isNull(_columnIndexOfStationId)) {
                    _tmp_5 = null
                } else {
                    _tmp_5 = _stmt.getText(_columnIndexOfStationId)
                }
                val _tmp_6: Uuid? = converters.stringToUuid(_tmp_5)
                if (_tmp_6 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpStationId = TillStationId(_tmp_6)
                }
                val _tmpUserId: UserId?
                if (_stmt.isNull(_columnIndexOfUserId)) {
                    _tmpUserId = null
                } else {
                    val _tmp_7: String?
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmp_7 = null
                    } else {
                        _tmp_7 = _stmt.getText(_columnIndexOfUserId)
                    }
                    val _tmp_8: Uuid? = converters.stringToUuid(_tmp_7)
                    if (_tmp_8 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpUserId = UserId(_tmp_8)
                    }
                }
                val _tmpOpenedBy: UserId
                val _tmp_9: String?
                if (_stmt.isNull(_columnIndexOfOpenedBy)) {
                    _tmp_9 = null
                } else {
                    _tmp_9 = _stmt.getText(_columnIndexOfOpenedBy)
                }
                val _tmp_10: Uuid? = converters.stringToUuid(_tmp_9)
                if (_tmp_10 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpOpenedBy = UserId(_tmp_10)
                }
                val _tmpClosedBy: UserId?
                if (_stmt.isNull(_columnIndexOfClosedBy)) {
                    _tmpClosedBy = null
                } else {
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfClosedBy)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfClosedBy)
                    }
                    val _tmp_12: Uuid? = converters.stringToUuid(_tmp_11)
                    if (_tmp_12 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpClosedBy = UserId(_tmp_12)
                    }
                }
                val _tmpOpeningFloat: Money
                val _tmp_13: Long?
                if (_stmt.isNull(_columnIndexOfOpeningFloat)) {
                    _tmp_13 = null
                } else {
                    _tmp_13 = _stmt.getLong(_columnIndexOfOpeningFloat)
                }
                val _tmp_14: Money? = converters.longToMoney(_tmp_13)
                if (_tmp_14 == null) {
                    error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
                } else {
                    _tmpOpeningFloat = _tmp_14
                }
                val _tmpClosingActual: Money?
                val _tmp_15: Long?
                if (_stmt.isNull(_columnIndexOfClosingActual)) {
                    _tmp_15 = null
                } else {
                    _tmp_15 = _stmt.getLong(_columnIndexOfClosingActual)
                }
                _tmpClosingActual = converters.longToMoney(_tmp_15)
                val _tmpClosingExpected: Money?
                val _tmp_16: Long?
                if (_stmt.isNull(_columnIndexOfClosingExpected)) {
                    _tmp_16 = null
                } else {
                    _tmp_16 = _stmt.getLong(_columnIndexOfClosingExpected)
                }
                _tmpClosingExpected = converters.longToMoney(_tmp_16)
                val _tmpVariance: Money?
                val _tmp_17: Long?
                if (_stmt.isNull(_columnIndexOfVariance)) {
                    _tmp_17 = null
                } else {
                    _tmp_17 = _stmt.getLong(_columnIndexOfVariance)
                }
                _tmpVariance = converters.longToMoney(_tmp_17)
                val _tmpOpenedAt: Instant
                val _tmp_18: String?
                if (_stmt.isNull(_columnIndexOfOpenedAt)) {
                    _tmp_18 = null
                } else {
                    _tmp_18 = _stmt.getText(_columnIndexOfOpenedAt)
                }
                val _tmp_19: Instant? = converters.stringToInstant(_tmp_18)
                if (_tmp_19 == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                } else {
                    _tmpOpenedAt = _tmp_19
                }
                val _tmpClosedAt: Instant?
                val _tmp_20: String?
                if (_stmt.isNull(_columnIndexOfClosedAt)) {
                    _tmp_20 = null
                } else {
                    _tmp_20 = _stmt.getText(_columnIndexOfClosedAt)
                }
                _tmpClosedAt = converters.stringToInstant(_tmp_20)
                val _tmpNote: String?
                if (_stmt.isNull(_columnIndexOfNote)) {
                    _tmpNote = null
                } else {
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                }
                // The same 13-field constructor call appears in `observeById`,
                // `observeOpenByStation` and `readList`. A change to the entity or the table must
                // be applied to all four mappings and to the insert adapter.
                _result = TillSessionEntity(_tmpId, _tmpAccountId, _tmpStationId, _tmpUserId, _tmpOpenedBy, _tmpClosedBy, _tmpOpeningFloat, _tmpClosingActual, _tmpClosingExpected, _tmpVariance, _tmpOpenedAt, _tmpClosedAt, _tmpNote)
            } else {
                _result = null
            }
            // Null when no row matches `id`.
            return@performSuspending _result
        } finally {
            // The statement is closed whether the block returns an entity, returns null or throws.
            _stmt.close()
        }
    }

    /**
     * Finds an open session on the given station, meaning one with NULL `closed_at`. It emits null
     * while the station has none.
     */
    public override fun observeOpenByStation(stationId: TillStationId): Flow<TillSessionEntity?> {
        // LIMIT 1 with no ORDER BY: if several open rows exist for the station, which one is
        // returned is not defined by the query.
        val _sql: String = "SELECT * FROM till_session WHERE station_id = ? AND closed_at IS NULL LIMIT 1"
        // Re-runs on any change to `till_session`, so closing the session, by replacing it with a
        // non-null `closed_at`, makes this emit null.
        return createFlow(__db, false, arrayOf("till_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The station id is bound with `modelIdToString`, while the insert wrote
                // `station_id` through `uuidToString`. A station's open session is only found when
                // both produce the same text.
                val _tmp: String? = converters.modelIdToString(stationId)
                if (_tmp == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
                val _columnIndexOfOpenedBy: Int = getColumnIndexOrThrow(_stmt, "opened_by")
                val _columnIndexOfClosedBy: Int = getColumnIndexOrThrow(_stmt, "closed_by")
                val _columnIndexOfOpeningFloat: Int = getColumnIndexOrThrow(_stmt, "opening_float")
                val _columnIndexOfClosingActual: Int = getColumnIndexOrThrow(_stmt, "closing_actual")
                val _columnIndexOfClosingExpected: Int = getColumnIndexOrThrow(_stmt, "closing_expected")
                val _columnIndexOfVariance: Int = getColumnIndexOrThrow(_stmt, "variance")
                val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "opened_at")
                val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closed_at")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _result: TillSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: TillSessionId
                    val _tmp_1: String?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getText(_columnIndexOfId)
                    }
                    val _tmp_2: Uuid? = converters.stringToUuid(_tmp_1)
                    if (_tmp_2 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpId = TillSessionId(_tmp_2)
                    }
                    val _tmpAccountId: AccountId
                    val _tmp_3: String?
                    if (_stmt.isNull(_columnIndexOfAccountId)) {
                        _tmp_3 = null
                    } else {
                        _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
                    }
                    val _tmp_4: Uuid? = converters.stringToUuid(_tmp_3)
                    if (_tmp_4 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_4)
                    }
                    val _tmpStationId: TillStationId
                    val _tmp_5: String?
                    if (_stmt.isNull(_columnIndexOfStationId)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getText(_columnIndexOfStationId)
                    }
                    val _tmp_6: Uuid? = converters.stringToUuid(_tmp_5)
                    if (_tmp_6 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpStationId = TillStationId(_tmp_6)
                    }
                    val _tmpUserId: UserId?
                    if (_stmt.isNull(_columnIndexOfUserId)) {
                        _tmpUserId = null
                    } else {
                        val _tmp_7: String?
                        if (_stmt.isNull(_columnIndexOfUserId)) {
                            _tmp_7 = null
                        } else {
                            _tmp_7 = _stmt.getText(_columnIndexOfUserId)
                        }
                        val _tmp_8: Uuid? = converters.stringToUuid(_tmp_7)
                        if (_tmp_8 == null) {
                            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        } else {
                            _tmpUserId = UserId(_tmp_8)
                        }
                    }
                    val _tmpOpenedBy: UserId
                    val _tmp_9: String?
                    if (_stmt.isNull(_columnIndexOfOpenedBy)) {
                        _tmp_9 = null
                    } else {
                        _tmp_9 = _stmt.getText(_columnIndexOfOpenedBy)
                    }
                    val _tmp_10: Uuid? = converters.stringToUuid(_tmp_9)
                    if (_tmp_10 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpOpenedBy = UserId(_tmp_10)
                    }
                    val _tmpClosedBy: UserId?
                    if (_stmt.isNull(_columnIndexOfClosedBy)) {
                        _tmpClosedBy = null
                    } else {
                        val _tmp_11: String?
                        if (_stmt.isNull(_columnIndexOfClosedBy)) {
                            _tmp_11 = null
                        } else {
                            _tmp_11 = _stmt.getText(_columnIndexOfClosedBy)
                        }
                        val _tmp_12: Uuid? = converters.stringToUuid(_tmp_11)
                        if (_tmp_12 == null) {
                            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        } else {
                            _tmpClosedBy = UserId(_tmp_12)
                        }
                    }
                    val _tmpOpeningFloat: Money
                    val _tmp_13: Long?
                    if (_stmt.isNull(_columnIndexOfOpeningFloat)) {
                        _tmp_13 = null
                    } else {
                        _tmp_13 = _stmt.getLong(_columnIndexOfOpeningFloat)
                    }
                    val _tmp_14: Money? = converters.longToMoney(_tmp_13)
                    if (_tmp_14 == null) {
                        error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
                    } else {
                        _tmpOpeningFloat = _tmp_14
                    }
                    val _tmpClosingActual: Money?
                    val _tmp_15: Long?
                    if (_stmt.isNull(_columnIndexOfClosingActual)) {
                        _tmp_15 = null
                    } else {
                        _tmp_15 = _stmt.getLong(_columnIndexOfClosingActual)
                    }
                    _tmpClosingActual = converters.longToMoney(_tmp_15)
                    val _tmpClosingExpected: Money?
                    val _tmp_16: Long?
                    if (_stmt.isNull(_columnIndexOfClosingExpected)) {
                        _tmp_16 = null
                    } else {
                        _tmp_16 = _stmt.getLong(_columnIndexOfClosingExpected)
                    }
                    _tmpClosingExpected = converters.longToMoney(_tmp_16)
                    val _tmpVariance: Money?
                    val _tmp_17: Long?
                    if (_stmt.isNull(_columnIndexOfVariance)) {
                        _tmp_17 = null
                    } else {
                        _tmp_17 = _stmt.getLong(_columnIndexOfVariance)
                    }
                    _tmpVariance = converters.longToMoney(_tmp_17)
                    val _tmpOpenedAt: Instant
                    val _tmp_18: String?
                    if (_stmt.isNull(_columnIndexOfOpenedAt)) {
                        _tmp_18 = null
                    } else {
                        _tmp_18 = _stmt.getText(_columnIndexOfOpenedAt)
                    }
                    val _tmp_19: Instant? = converters.stringToInstant(_tmp_18)
                    if (_tmp_19 == null) {
                        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpOpenedAt = _tmp_19
                    }
                    val _tmpClosedAt: Instant?
                    val _tmp_20: String?
                    if (_stmt.isNull(_columnIndexOfClosedAt)) {
                        _tmp_20 = null
                    } else {
                        _tmp_20 = _stmt.getText(_columnIndexOfClosedAt)
                    }
                    // For rows this query returns, the value here is always SQL NULL, because the
                    // WHERE clause requires `closed_at IS NULL`.
                    _tmpClosedAt = converters.stringToInstant(_tmp_20)
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    // The result is built in the same positional order as the other mappings.
                    _result = TillSessionEntity(_tmpId, _tmpAccountId, _tmpStationId, _tmpUserId, _tmpOpenedBy, _tmpClosedBy, _tmpOpeningFloat, _tmpClosingActual, _tmpClosingExpected, _tmpVariance, _tmpOpenedAt, _tmpClosedAt, _tmpNote)
                } else {
                    _result = null
                }
                // The flow emits this value. A later write that closes the session, or opens a new
                // one on the same station, produces the next emission.
                return@createFlow _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sessions for one account, newest `opened_at` first. Each of `stationId`, `from` and `to` is
     * ignored when null. `from` and `to` are inclusive bounds.
     */
    public override fun observeInRange(
        accountId: AccountId,
        stationId: TillStationId?,
        from: Instant?,
        to: Instant?,
    ): Flow<List<TillSessionEntity>> {
        // The `? IS NULL OR` pattern turns a null argument into "no filter". For example, with
        // stationId = null, placeholders 2 and 3 are both NULL, the first test is true, and every
        // station matches.
        val _sql: String = """
            SELECT * FROM till_session
            WHERE account_id = ?
              AND (? IS NULL OR station_id = ?)
              AND (? IS NULL OR opened_at >= ?)
              AND (? IS NULL OR opened_at <= ?)
            ORDER BY opened_at DESC
        """
        // The list is rebuilt from scratch on every change to `till_session`.
        return createFlow(__db, false, arrayOf("till_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Placeholder 1 is the mandatory account filter. Placeholders 2..7 are the three
                // optional filters, bound in pairs.
                val _tmp: String? = converters.modelIdToString(accountId)
                // `accountId` itself is not nullable. If its conversion gave null, NULL would be
                // bound, `account_id = NULL` would never match, and the list would be empty.
                if (_tmp == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp)
                }
                // Each optional filter is bound twice: once for its IS NULL test, once for the comparison.
                _argIndex = 2
                // Example: with a station S, placeholders 2 and 3 both receive S's text. `S IS
                // NULL` is false, so only rows whose `station_id` equals that text remain.
                val _tmp_1: String? = converters.modelIdToString(stationId)
                if (_tmp_1 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_1)
                }
                // Must receive the same value as placeholder 2. Binding them differently would
                // make the null test and the comparison disagree.
                _argIndex = 3
                val _tmp_2: String? = converters.modelIdToString(stationId)
                if (_tmp_2 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_2)
                }
                _argIndex = 4
                // Compared as text against `opened_at`, which is stored through the same
                // converter.
                val _tmp_3: String? = converters.instantToString(from)
                if (_tmp_3 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_3)
                }
                // Example: with `from` = F, placeholders 4 and 5 both receive F's text. Because
                // the test is >=, a session opened exactly at F is kept. With `from` = null, both
                // are NULL and there is no lower bound.
                _argIndex = 5
                val _tmp_4: String? = converters.instantToString(from)
                if (_tmp_4 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_4)
                }
                // Example: with `from` and `to` set to the same instant, only sessions whose
                // stored `opened_at` text equals that instant's text remain. With `to` before
                // `from`, the list is empty.
                _argIndex = 6
                val _tmp_5: String? = converters.instantToString(to)
                if (_tmp_5 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_5)
                }
                _argIndex = 7
                val _tmp_6: String? = converters.instantToString(to)
                if (_tmp_6 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp_6)
                }
                // All seven placeholders are bound before this call. `readList` executes the
                // statement by stepping it and reads every matching row in the query's order.
                return@createFlow readList(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The station's sessions, newest `opened_at` first. Each of `userId`, `from` and `to` is
     * ignored when null; `from` and `to` are inclusive bounds.
     */
    public override fun observeHistory(
        stationId: Uuid,
        userId: Uuid?,
        from: Instant?,
        to: Instant?,
    ): Flow<List<TillSessionEntity>> {
        // This has the same filter shape as `observeInRange`, but it is keyed by station and
        // narrowed by `user_id`. There is no account condition, so a station's sessions are
        // returned whatever their `account_id`.
        val _sql: String = """
            SELECT * FROM till_session
            WHERE station_id = ?
              AND (? IS NULL OR user_id = ?)
              AND (? IS NULL OR opened_at >= ?)
              AND (? IS NULL OR opened_at <= ?)
            ORDER BY opened_at DESC
        """
        // The query runs again on any change to `till_session`, and each run emits a newly built
        // list.
        return createFlow(__db, false, arrayOf("till_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholder 1 uses `uuidToString`, the same converter the insert used for
                // `station_id`. If it returns null, the `!!` throws NullPointerException, and the
                // flow ends with that error.
                _stmt.bindText(1, converters.uuidToString(stationId)!!)
                // Each optional value is converted once here and bound twice below. The null test
                // and the comparison for a filter therefore always see the same value.
                val _tmpUserId: String? = converters.uuidToString(userId)
                val _tmpFrom: String? = converters.instantToString(from)
                val _tmpTo: String? = converters.instantToString(to)
                // Numbering starts after the station placeholder. The loop advances it once per
                // value, so the six values land on placeholders 2 through 7.
                var _argIndex: Int = 2
                // The values are listed in pairs that match the SQL: user for 2 and 3, `from` for
                // 4 and 5, `to` for 6 and 7. Example: userId = null, from = F, to = null binds
                // NULL, NULL, F, F, NULL, NULL. Only the lower bound on `opened_at` then applies.
                for (_tmp in listOf(_tmpUserId, _tmpUserId, _tmpFrom, _tmpFrom, _tmpTo, _tmpTo)) {
                    if (_tmp == null) {
                        _stmt.bindNull(_argIndex)
                    } else {
                        _stmt.bindText(_argIndex, _tmp)
                    }
                    _argIndex++
                }
                // The statement is still open here. `readList` only steps and reads it, and the
                // `finally` below closes it afterwards.
                return@createFlow readList(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * This is the shared row mapper for the two list queries. It takes a statement whose arguments
     * are already bound, resolves column positions once, then steps until no row is left. Closing
     * the statement is left to the caller's `finally`.
     */
    private fun readList(_stmt: SQLiteStatement): List<TillSessionEntity> {
        // Positions are looked up once before the loop and reused for every row. A missing column
        // throws even when the query matches nothing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "station_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfOpenedBy: Int = getColumnIndexOrThrow(_stmt, "opened_by")
        val _columnIndexOfClosedBy: Int = getColumnIndexOrThrow(_stmt, "closed_by")
        val _columnIndexOfOpeningFloat: Int = getColumnIndexOrThrow(_stmt, "opening_float")
        val _columnIndexOfClosingActual: Int = getColumnIndexOrThrow(_stmt, "closing_actual")
        val _columnIndexOfClosingExpected: Int = getColumnIndexOrThrow(_stmt, "closing_expected")
        val _columnIndexOfVariance: Int = getColumnIndexOrThrow(_stmt, "variance")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "opened_at")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closed_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        // A new list is made on every call, so each flow emission gets its own list instead of one
        // shared list that changes later.
        val _result: MutableList<TillSessionEntity> = mutableListOf()
        // Every matching row is added. No rows gives an empty list, never null.
        while (_stmt.step()) {
            // Each pass of the loop maps the current row completely before `step()` moves to the
            // next one.
            val _item: TillSessionEntity
            val _tmpId: TillSessionId
            val _tmp_7: String?
            if (_stmt.isNull(_columnIndexOfId)) {
                _tmp_7 = null
            } else {
                _tmp_7 = _stmt.getText(_columnIndexOfId)
            }
            val _tmp_8: Uuid? = converters.stringToUuid(_tmp_7)
            if (_tmp_8 == null) {
                // One unreadable row fails the whole list, not just that item.
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpId = TillSessionId(_tmp_8)
            }
            val _tmpAccountId: AccountId
            val _tmp_9: String?
            if (_stmt.isNull(_columnIndexOfAccountId)) {
                _tmp_9 = null
            } else {
                _tmp_9 = _stmt.getText(_columnIndexOfAccountId)
            }
            val _tmp_10: Uuid? = converters.stringToUuid(_tmp_9)
            if (_tmp_10 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpAccountId = AccountId(_tmp_10)
            }
            val _tmpStationId: TillStationId
            val _tmp_11: String?
            if (_stmt.isNull(_columnIndexOfStationId)) {
                _tmp_11 = null
            } else {
                _tmp_11 = _stmt.getText(_columnIndexOfStationId)
            }
            val _tmp_12: Uuid? = converters.stringToUuid(_tmp_11)
            if (_tmp_12 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpStationId = TillStationId(_tmp_12)
            }
            // `user_id` may be NULL, which gives a null `UserId`. A value that is present must
            // still convert, or the whole list fails.
            val _tmpUserId: UserId?
            if (_stmt.isNull(_columnIndexOfUserId)) {
                _tmpUserId = null
            } else {
                val _tmp_13: String?
                if (_stmt.isNull(_columnIndexOfUserId)) {
                    _tmp_13 = null
                } else {
                    _tmp_13 = _stmt.getText(_columnIndexOfUserId)
                }
                val _tmp_14: Uuid? = converters.stringToUuid(_tmp_13)
                if (_tmp_14 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpUserId = UserId(_tmp_14)
                }
            }
            val _tmpOpenedBy: UserId
            val _tmp_15: String?
            if (_stmt.isNull(_columnIndexOfOpenedBy)) {
                _tmp_15 = null
            } else {
                _tmp_15 = _stmt.getText(_columnIndexOfOpenedBy)
            }
            val _tmp_16: Uuid? = converters.stringToUuid(_tmp_15)
            if (_tmp_16 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
                _tmpOpenedBy = UserId(_tmp_16)
            }
            val _tmpClosedBy: UserId?
            if (_stmt.isNull(_columnIndexOfClosedBy)) {
                _tmpClosedBy = null
            } else {
                val _tmp_17: String?
                if (_stmt.isNull(_columnIndexOfClosedBy)) {
                    _tmp_17 = null
                } else {
                    _tmp_17 = _stmt.getText(_columnIndexOfClosedBy)
                }
                val _tmp_18: Uuid? = converters.stringToUuid(_tmp_17)
                if (_tmp_18 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpClosedBy = UserId(_tmp_18)
                }
            }
            // NULL is checked before getLong, as in the single-row mappings. This keeps a missing
            // opening float from being read as 0 and reported as a valid amount.
            val _tmpOpeningFloat: Money
            val _tmp_19: Long?
            if (_stmt.isNull(_columnIndexOfOpeningFloat)) {
                _tmp_19 = null
            } else {
                _tmp_19 = _stmt.getLong(_columnIndexOfOpeningFloat)
            }
            val _tmp_20: Money? = converters.longToMoney(_tmp_19)
            if (_tmp_20 == null) {
                error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
            } else {
                _tmpOpeningFloat = _tmp_20
            }
            val _tmpClosingActual: Money?
            val _tmp_21: Long?
            if (_stmt.isNull(_columnIndexOfClosingActual)) {
                _tmp_21 = null
            } else {
                _tmp_21 = _stmt.getLong(_columnIndexOfClosingActual)
            }
            _tmpClosingActual = converters.longToMoney(_tmp_21)
            val _tmpClosingExpected: Money?
            val _tmp_22: Long?
            if (_stmt.isNull(_columnIndexOfClosingExpected)) {
                _tmp_22 = null
            } else {
                _tmp_22 = _stmt.getLong(_columnIndexOfClosingExpected)
            }
            _tmpClosingExpected = converters.longToMoney(_tmp_22)
            val _tmpVariance: Money?
            val _tmp_23: Long?
            if (_stmt.isNull(_columnIndexOfVariance)) {
                _tmp_23 = null
            } else {
                _tmp_23 = _stmt.getLong(_columnIndexOfVariance)
            }
            _tmpVariance = converters.longToMoney(_tmp_23)
            val _tmpOpenedAt: Instant
            val _tmp_24: String?
            if (_stmt.isNull(_columnIndexOfOpenedAt)) {
                _tmp_24 = null
            } else {
                _tmp_24 = _stmt.getText(_columnIndexOfOpenedAt)
            }
            val _tmp_25: Instant? = converters.stringToInstant(_tmp_24)
            if (_tmp_25 == null) {
                error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            } else {
                _tmpOpenedAt = _tmp_25
            }
            val _tmpClosedAt: Instant?
            val _tmp_26: String?
            if (_stmt.isNull(_columnIndexOfClosedAt)) {
                _tmp_26 = null
            } else {
                _tmp_26 = _stmt.getText(_columnIndexOfClosedAt)
            }
            // `closed_at` may be null here. For these lists, that is how open sessions appear next
            // to closed ones.
            _tmpClosedAt = converters.stringToInstant(_tmp_26)
            val _tmpNote: String?
            if (_stmt.isNull(_columnIndexOfNote)) {
                _tmpNote = null
            } else {
                _tmpNote = _stmt.getText(_columnIndexOfNote)
            }
            // The item is built in the same positional order as the single-row mappings.
            _item = TillSessionEntity(_tmpId, _tmpAccountId, _tmpStationId, _tmpUserId, _tmpOpenedBy, _tmpClosedBy, _tmpOpeningFloat, _tmpClosingActual, _tmpClosingExpected, _tmpVariance, _tmpOpenedAt, _tmpClosedAt, _tmpNote)
            // Items are appended in step order, which for both callers is `opened_at` descending.
            _result.add(_item)
        }
        // The list is returned to the caller's `createFlow` block, which emits it.
        return _result
    }

    /**
     * This database declares no auto-migration specs, either required or excluded.
     */
    public companion object {
        /**
         * Both methods return `emptyList()` on every call.
         */
        public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()

        public fun getExcludedAutoMigrationSpecs(): List<KClass<*>> = emptyList()
    }
}
