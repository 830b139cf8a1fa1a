/*
 * Stores and reads till movement rows in the till_movement table through a Room database. Writes
 * go through one reusable insert adapter, which turns each entity's typed ids, movement type,
 * money amount and timestamp into text or integer SQL parameters using the shared converters. Both
 * insert methods run that adapter inside a write transaction. Reads run a SELECT, find each column
 * by name, and rebuild entities field by field with the reverse converters, throwing if a required
 * column is NULL or its converter returns null. observeBySession returns a Flow that queries again
 * whenever till_movement is invalidated, while getByTicketId is a one-shot suspending read of the
 * newest matching row.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.common.value.Money
import com.dortano.offline.database.cache.model.TillMovementEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Room-backed implementation of [TillMovementDao].
 */
internal class TillMovementDaoImpl(
    private val __db: RoomDatabase
) : TillMovementDao {
  /**
   * One converter instance serves both the insert binding and the row mapping, so the text and
   * integer forms written to the table are decoded by the same object that produced them.
   */
  private val converters: TypeConverters = TypeConverters()

  /**
   * Built once per DAO and shared by insert and insertAll; createQuery supplies the statement and
   * bind fills its parameters for each entity passed in.
   */
  private val insertAdapter: EntityInsertAdapter<TillMovementEntity> = object :
      EntityInsertAdapter<TillMovementEntity>() {
    // With OR REPLACE, a row that hits a primary key or unique conflict is deleted and replaced
    // instead of raising an error, so inserting an existing movement again overwrites it. The nine
    // placeholders follow the column list in order, and bind must use positions 1 to 9 in that
    // same order.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `till_movement` (`id`,`account_id`,`session_id`,`user_id`,`type`,`amount`,`ticket_id`,`note`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TillMovementEntity) {
      // The id wrapper exposes a nullable uuid, and a null one throws IllegalStateException before
      // anything is bound. The exception leaves the surrounding transaction, so for insertAll the
      // earlier entities of the same call are rolled back as well.
      val _data: Uuid = checkNotNull(entity.id.uuid) {
          "Cannot bind NULLABLE value 'uuid' of inline class 'TillMovementId' to a NOT NULL column."
      }
      // The converter returns String?, and a null result binds SQL NULL, which leaves the table's
      // own constraints to accept or reject the row.
      val _tmp: String? = converters.uuidToString(_data)
      if (_tmp == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmp)
      }
      // Account, session and user ids use the same check-then-convert pattern at positions 2, 3
      // and 4.
      val _data_1: Uuid = checkNotNull(entity.accountId.uuid) {
          "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
      }
      val _tmp_1: String? = converters.uuidToString(_data_1)
      if (_tmp_1 == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmp_1)
      }
      val _data_2: Uuid = checkNotNull(entity.sessionId.uuid) {
          "Cannot bind NULLABLE value 'uuid' of inline class 'TillSessionId' to a NOT NULL column."
      }
      val _tmp_2: String? = converters.uuidToString(_data_2)
      if (_tmp_2 == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp_2)
      }
      val _data_3: Uuid = checkNotNull(entity.userId.uuid) {
          "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column."
      }
      val _tmp_3: String? = converters.uuidToString(_data_3)
      if (_tmp_3 == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp_3)
      }
      // The type is stored as the converter's text form, and reading it back depends on
      // stringToTillMovementType reversing exactly that text.
      val _tmp_4: String? = converters.tillMovementTypeToString(entity.type)
      if (_tmp_4 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmp_4)
      }
      // The amount is stored as an integer, and the read path turns it back with longToMoney.
      val _tmp_5: Long? = converters.moneyToLong(entity.amount)
      if (_tmp_5 == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmp_5)
      }
      // The ticket is optional. A missing ticket binds NULL at position 7 without calling the
      // converter. Rows stored that way never satisfy getByTicketId's `ticket_id = ?`, because an
      // SQL comparison with NULL is never true.
      val _tmp_6: Uuid? = entity.ticketId?.uuid
      if (_tmp_6 == null) {
        statement.bindNull(7)
      } else {
        val _tmp_7: String? = converters.uuidToString(_tmp_6)
        if (_tmp_7 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_7)
        }
      }
      // The note is bound as-is, with no conversion.
      val _tmp_8: String? = entity.note
      if (_tmp_8 == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmp_8)
      }
      // created_at is stored as text, so both ORDER BY clauses below compare strings, and the
      // result is in time order only as far as the converter's text sorts that way.
      val _tmp_9: String? = converters.instantToString(entity.createdAt)
      if (_tmp_9 == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmp_9)
      }
    }
  }

  /**
   * Both lists are empty, so nothing outside this class has to supply converters; TypeConverters
   * is constructed directly in the field above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()
  }

  /**
   * Runs as a write (not read-only) inside one transaction, so the whole list is committed
   * together or not at all.
   */
  public override suspend fun insertAll(entities: List<TillMovementEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapter.insert(_connection, entities)
  }

  /**
   * Same transaction handling as insertAll, for a single entity.
   */
  public override suspend fun insert(entity: TillMovementEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapter.insert(_connection, entity)
  }

  /**
   * uuid is the raw session uuid; it is wrapped in TillSessionId before binding.
   */
  public override fun observeBySession(uuid: Uuid): Flow<List<TillMovementEntity>> {
    val _sql: String = "SELECT * FROM till_movement WHERE session_id = ? ORDER BY created_at ASC"
    // The flow watches only till_movement. Every invalidation of that table runs this block again
    // and emits a freshly built list. The false argument means the query is not wrapped in a
    // transaction.
    return createFlow(__db, false, arrayOf("till_movement")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Matching compares text, so this modelIdToString form must equal the uuidToString text
        // stored at insert time for the same uuid, or no rows will match.
        val _tmp: String? = converters.modelIdToString(com.dortano.core.model.till.TillSessionId(uuid))
        if (_tmp == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmp)
        }
        // Positions are found by name on each run because SELECT * returns columns in table order.
        // A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // When no rows match, an empty list is emitted rather than null.
        val _result: MutableList<TillMovementEntity> = mutableListOf()
        // Rows arrive sorted by created_at ascending, and appending keeps that order in the
        // emitted list.
        while (_stmt.step()) {
          val _item: TillMovementEntity
          val _tmpId: TillMovementId
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfId)
          }
          // A NULL column, or a converter that returns null, makes checkNotNull throw
          // IllegalStateException, which fails the whole query run rather than skipping the row.
          _tmpId = com.dortano.core.model.till.TillMovementId(checkNotNull(converters.stringToUuid(_tmp_1)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpAccountId: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          _tmpAccountId = com.dortano.core.model.AccountId(checkNotNull(converters.stringToUuid(_tmp_2)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpSessionId: TillSessionId
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfSessionId)
          }
          _tmpSessionId = com.dortano.core.model.till.TillSessionId(checkNotNull(converters.stringToUuid(_tmp_3)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpUserId: UserId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfUserId)
          }
          _tmpUserId = com.dortano.core.model.UserId(checkNotNull(converters.stringToUuid(_tmp_4)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpType: TillMovementType
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfType)
          }
          // An unknown or NULL type text fails the row the same way as the ids.
          _tmpType = checkNotNull(converters.stringToTillMovementType(_tmp_5)) {
              "Expected NON-NULL 'com.dortano.core.model.till.TillMovementType', but it was NULL."
          }
          val _tmpAmount: Money
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfAmount)
          }
          // A NULL amount, or a null result from longToMoney, fails the row.
          _tmpAmount = checkNotNull(converters.longToMoney(_tmp_6)) {
              "Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL."
          }
          // ticket_id is the only id column that may be NULL; it maps to a null TicketId instead
          // of throwing.
          val _tmpTicketId: TicketId?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmpTicketId = null
          } else {
            val _tmp_7: String?
            if (_stmt.isNull(_columnIndexOfTicketId)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _stmt.getText(_columnIndexOfTicketId)
            }
            _tmpTicketId = TicketId(checkNotNull(converters.stringToUuid(_tmp_7)) {
                "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
            })
          }
          // The note is read raw and may be null.
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          _tmpCreatedAt = checkNotNull(converters.stringToInstant(_tmp_8)) {
              "Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
          }
          // The entity is built only after every column is decoded, so one bad row aborts the
          // entire list.
          _item = TillMovementEntity(id = _tmpId,
              accountId = _tmpAccountId,
              sessionId = _tmpSessionId,
              userId = _tmpUserId,
              type = _tmpType,
              amount = _tmpAmount,
              ticketId = _tmpTicketId,
              note = _tmpNote,
              createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally so it is released even when a checkNotNull throws in
        // the middle of a row.
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most one movement, or null when no row has this ticket.
   */
  public override suspend fun getByTicketId(uuid: Uuid): TillMovementEntity? {
    // The newest created_at wins. For equal timestamps, the higher id text breaks the tie: of two
    // rows with the same time and ids starting "1" and "9", the one starting "9" is returned.
    val _sql: String = """
            SELECT * FROM till_movement
            WHERE ticket_id = ?
            ORDER BY created_at DESC, id DESC
            LIMIT 1
        """
    // A read-only, one-shot call without a transaction; unlike observeBySession, it does not react
    // to later table changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same text-matching rule applies: modelIdToString of a TicketId must equal the
        // uuidToString text written by bind at position 7.
        val _tmp: String? = converters.modelIdToString(TicketId(uuid))
        if (_tmp == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: TillMovementEntity?
        if (_stmt.step()) {
          val _tmpId: TillMovementId
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfId)
          }
          _tmpId = com.dortano.core.model.till.TillMovementId(checkNotNull(converters.stringToUuid(_tmp_1)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpAccountId: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          _tmpAccountId = com.dortano.core.model.AccountId(checkNotNull(converters.stringToUuid(_tmp_2)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpSessionId: TillSessionId
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfSessionId)
          }
          _tmpSessionId = com.dortano.core.model.till.TillSessionId(checkNotNull(converters.stringToUuid(_tmp_3)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpUserId: UserId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfUserId)
          }
          _tmpUserId = com.dortano.core.model.UserId(checkNotNull(converters.stringToUuid(_tmp_4)) {
              "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
          })
          val _tmpType: TillMovementType
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfType)
          }
          _tmpType = checkNotNull(converters.stringToTillMovementType(_tmp_5)) {
              "Expected NON-NULL 'com.dortano.core.model.till.TillMovementType', but it was NULL."
          }
          val _tmpAmount: Money
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfAmount)
          }
          _tmpAmount = checkNotNull(converters.longToMoney(_tmp_6)) {
              "Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL."
          }
          val _tmpTicketId: TicketId?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmpTicketId = null
          } else {
            val _tmp_7: String?
            if (_stmt.isNull(_columnIndexOfTicketId)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _stmt.getText(_columnIndexOfTicketId)
            }
            _tmpTicketId = TicketId(checkNotNull(converters.stringToUuid(_tmp_7)) {
                "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
            })
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          _tmpCreatedAt = checkNotNull(converters.stringToInstant(_tmp_8)) {
              "Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
          }
          _result = TillMovementEntity(id = _tmpId,
              accountId = _tmpAccountId,
              sessionId = _tmpSessionId,
              userId = _tmpUserId,
              type = _tmpType,
              amount = _tmpAmount,
              ticketId = _tmpTicketId,
              note = _tmpNote,
              createdAt = _tmpCreatedAt)
        } else {
          // A step that finds no row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closed in finally for the same reason as in observeBySession.
        _stmt.close()
      }
    }
  }
}
