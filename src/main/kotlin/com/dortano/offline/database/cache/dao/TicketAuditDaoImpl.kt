/*
 * Stores and reads ticket audit rows in the ticket_audit table of a Room database, turning typed
 * ids, reason and status enums and instants into column text and back through one shared
 * TypeConverters instance. Writes go through the insert adapter (the two upserts) or a single
 * UPDATE (recordAudit), each run by performSuspending on a writable connection inside a
 * transaction. The three one-shot reads run on a read-only connection, while the two observe
 * methods wrap their query in createFlow so the list is queried again whenever ticket_audit,
 * ticket or user changes. Every reader prepares one statement, binds its single argument, steps
 * through the rows and closes the statement in finally. A required column that converts to null
 * aborts the whole read with an IllegalStateException; the row is not skipped.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.TicketAuditDetail
import com.dortano.offline.database.cache.model.TicketAuditEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Implements TicketAuditDao over the RoomDatabase passed in, which supplies every connection used
 * here. The suppressions cover unchecked casts and the underscore-prefixed local names used
 * throughout. Apart from the database, the class holds only the converter instance and the insert
 * adapter, both created once per DAO and shared by all methods.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class TicketAuditDaoImpl(
  private val __db: RoomDatabase,
) : TicketAuditDao {
  /**
   * One converter instance used by every method to turn ids, AuditReason, TicketStatus and Instant
   * values into stored text and back. On write, a null result from it is bound as SQL NULL; on
   * read, a null result for a required field makes the query throw.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Insert adapter shared by both upsert methods: createQuery supplies the SQL once and bind fills
   * in one entity's ten values, so the same statement serves a single entity or each entity of a
   * list in turn.
   */
  private val __insertAdapterOfTicketAuditEntity: EntityInsertAdapter<TicketAuditEntity> = object
      : EntityInsertAdapter<TicketAuditEntity>() {
    // INSERT OR REPLACE makes this an upsert: if the new row would break a primary-key or unique
    // constraint, SQLite deletes the clashing row and inserts the new one, so every column is
    // overwritten, resolved state included. The column order here fixes bind indexes 1 to 10 in
    // bind below.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `ticket_audit` (`id`,`account_id`,`ticket_id`,`reason`,`note`,`resolved`,`resolved_by`,`resolved_at`,`created_by_user_id`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Binds the entity's fields in the exact placeholder order of createQuery; reordering one side
    // without the other would store values in the wrong columns. Text values pass through the
    // converters, and each null converter result is bound as SQL NULL instead of text.
    protected override fun bind(statement: SQLiteStatement, entity: TicketAuditEntity) {
      // The id's inner uuid must be non-null: a null one throws IllegalStateException with this
      // message before any value of this entity is bound, and the exception leaves the surrounding
      // transaction.
      val _tmpId: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TicketAuditId' to a NOT NULL column." }
      val _tmp: String? = __converters.uuidToString(_tmpId)
      if (_tmp == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmp)
      }
      // The account id follows the same non-null rule and goes to index 2.
      val _tmpAccountId: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmp_1: String? = __converters.uuidToString(_tmpAccountId)
      if (_tmp_1 == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmp_1)
      }
      // The ticket id is also required and goes to index 3.
      val _tmpTicketId: Uuid = checkNotNull(entity.ticketId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TicketId' to a NOT NULL column." }
      val _tmp_2: String? = __converters.uuidToString(_tmpTicketId)
      if (_tmp_2 == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp_2)
      }
      // The reason is written as whatever text auditReasonToString returns for it; the readers
      // pass that text back through stringToAuditReason.
      val _tmp_3: String? = __converters.auditReasonToString(entity.reason)
      if (_tmp_3 == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp_3)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpNote)
      }
      // resolved is stored as an integer flag, true as 1 and false as 0, which is what the
      // resolved = 0 filters and recordAudit's resolved = 1 depend on.
      val _tmpResolved: Boolean = entity.resolved
      val _tmp_4: Int = if (_tmpResolved) 1 else 0
      statement.bindLong(6, _tmp_4.toLong())
      // resolvedBy is optional: a null UserId binds NULL at index 7 without calling the converter
      // at all.
      val _tmpResolvedBy: Uuid? = entity.resolvedBy?.uuid
      if (_tmpResolvedBy == null) {
        statement.bindNull(7)
      } else {
        val _tmp_5: String? = __converters.uuidToString(_tmpResolvedBy)
        if (_tmp_5 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_5)
        }
      }
      // resolvedAt is handed to the converter even when null, so the converter's own null handling
      // decides what is written; a null result binds NULL at index 8.
      val _tmpResolvedAt: Instant? = entity.resolvedAt
      val _tmp_6: String? = __converters.instantToString(_tmpResolvedAt)
      if (_tmp_6 == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmp_6)
      }
      // The creator's id is required, like the other ids checked above, and goes to index 9.
      val _tmpCreatedByUserId: Uuid = checkNotNull(entity.createdByUserId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
      val _tmp_7: String? = __converters.uuidToString(_tmpCreatedByUserId)
      if (_tmp_7 == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmp_7)
      }
      // created_at holds the converter's text for the instant; both observe queries sort on this
      // stored text, not on a numeric time.
      val _tmpCreatedAt: String? = __converters.instantToString(entity.createdAt)
      if (_tmpCreatedAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpCreatedAt)
      }
    }
  }

  /**
   * Upserts every entity of the list through one adapter call inside a single transaction (the
   * false/true flags ask for a writable connection with a transaction), so an exception such as a
   * null id stops the write instead of leaving part of the list applied. An empty list writes
   * nothing.
   */
  public override suspend fun upsertTicketAudits(entities: List<TicketAuditEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTicketAuditEntity.insert(_connection, entities)
    }
  }

  /**
   * Single-entity form of the upsert above, with the same transaction and replace behaviour.
   */
  public override suspend fun upsertTicketAudit(entity: TicketAuditEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTicketAuditEntity.insert(_connection, entity)
    }
  }

  /**
   * Finds the account that owns one audit. Only the first row is read; when no row has this id, or
   * its account_id converts to a null Uuid, the result is null rather than an error.
   */
  public override suspend fun findAccountId(auditId: TicketAuditId): AccountId? {
    val _sql: String = "SELECT account_id FROM ticket_audit WHERE id = ?"
    // The true/false flags ask for a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The argument is turned into text with modelIdToString, so it matches only if that text
        // equals what uuidToString wrote into the id column.
        val _tmpAuditId: String? = __converters.modelIdToString(auditId)
        if (_tmpAuditId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpAuditId)
        }
        val _result: AccountId?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            _result = null
          } else {
            _result = AccountId(_tmp_1)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement on every path, including when a converter or
        // step() throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns only unresolved audits (resolved = 0) of one ticket, in whatever order SQLite yields
   * them, since the query has no ORDER BY. A ticket with no open audits gives an empty list.
   */
  public override suspend fun findTicketAudits(ticketId: TicketId): List<TicketAuditEntity> {
    val _sql: String = "SELECT * FROM ticket_audit WHERE ticket_id = ? AND resolved = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmpTicketId: String? = __converters.modelIdToString(ticketId)
        if (_tmpTicketId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpTicketId)
        }
        // Indexes are looked up once by name before stepping; getColumnIndexOrThrow throws when a
        // column is absent, so a schema that lacks a column fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolvedBy: Int = getColumnIndexOrThrow(_stmt, "resolved_by")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "created_by_user_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<TicketAuditEntity> = mutableListOf()
        // Each step() moves to the next row; the loop ends when it returns false, and the list is
        // returned as is, even when empty.
        while (_stmt.step()) {
          val _item: TicketAuditEntity
          val _tmpId: TicketAuditId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          // An id that converts to null triggers error(), which throws IllegalStateException and
          // discards every row already collected; rows are never skipped.
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = TicketAuditId(_tmp_1)
          }
          val _tmpAccountId: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          // Same strict rule for account_id: a null conversion ends the whole query.
          val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpAccountId = AccountId(_tmp_3)
          }
          val _tmpTicketId_1: TicketId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfTicketId)
          }
          val _tmp_5: Uuid? = __converters.stringToUuid(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpTicketId_1 = TicketId(_tmp_5)
          }
          val _tmpReason: AuditReason
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfReason)
          }
          // The reason is required on read: a NULL column or text the converter cannot map to an
          // AuditReason, if it returns null, fails the query.
          val _tmp_7: AuditReason? = __converters.stringToAuditReason(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.AuditReason', but it was NULL.")
          } else {
            _tmpReason = _tmp_7
          }
          // note is optional and read straight from the column without a converter.
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpResolved: Boolean
          val _tmp_8: Int
          // Any non-zero value counts as resolved: 0 gives false, 1 gives true, and a stored 2
          // would also read as true.
          _tmp_8 = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp_8 != 0
          val _tmpResolvedBy: UserId?
          if (_stmt.isNull(_columnIndexOfResolvedBy)) {
            _tmpResolvedBy = null
          } else {
            val _tmp_9: UserId
            val _tmp_10: String?
            if (_stmt.isNull(_columnIndexOfResolvedBy)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _stmt.getText(_columnIndexOfResolvedBy)
            }
            val _tmp_11: Uuid? = __converters.stringToUuid(_tmp_10)
            if (_tmp_11 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_9 = UserId(_tmp_11)
            }
            _tmpResolvedBy = _tmp_9
          }
          val _tmpResolvedAt: Instant?
          val _tmp_12: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmp_12 = null
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfResolvedAt)
          }
          // resolved_at is optional, so the converter's result is kept as is, null included.
          _tmpResolvedAt = __converters.stringToInstant(_tmp_12)
          val _tmpCreatedByUserId: UserId
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfCreatedByUserId)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfCreatedByUserId)
          }
          val _tmp_14: Uuid? = __converters.stringToUuid(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedByUserId = UserId(_tmp_14)
          }
          val _tmpCreatedAt: Instant
          val _tmp_15: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_15 = null
          } else {
            _tmp_15 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          // created_at is required: a null conversion throws, as for the ids.
          val _tmp_16: Instant? = __converters.stringToInstant(_tmp_15)
          if (_tmp_16 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_16
          }
          // Arguments are positional, so adding or reordering a TicketAuditEntity field means
          // updating this call in all four list readers of this class.
          _item = TicketAuditEntity(_tmpId,_tmpAccountId,_tmpTicketId_1,_tmpReason,_tmpNote,_tmpResolved,_tmpResolvedBy,_tmpResolvedAt,_tmpCreatedByUserId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like findTicketAudits but with no resolved filter, so resolved and unresolved audits of the
   * ticket are both returned; column lookup, decoding and error rules are the same, and there is
   * no ORDER BY here either.
   */
  public override suspend fun findByTicket(ticketId: TicketId): List<TicketAuditEntity> {
    val _sql: String = "SELECT * FROM ticket_audit WHERE ticket_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmpTicketId: String? = __converters.modelIdToString(ticketId)
        if (_tmpTicketId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpTicketId)
        }
        // Same by-name index lookup as in findTicketAudits, since the SELECT * column set is the
        // same.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolvedBy: Int = getColumnIndexOrThrow(_stmt, "resolved_by")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "created_by_user_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<TicketAuditEntity> = mutableListOf()
        // An empty result leaves the loop at once and returns an empty list.
        while (_stmt.step()) {
          val _item: TicketAuditEntity
          val _tmpId: TicketAuditId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          // Decoding is as strict as in findTicketAudits: a null id conversion throws and drops
          // the rows gathered so far.
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = TicketAuditId(_tmp_1)
          }
          val _tmpAccountId: AccountId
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
            _tmpAccountId = AccountId(_tmp_3)
          }
          val _tmpTicketId_1: TicketId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfTicketId)
          }
          val _tmp_5: Uuid? = __converters.stringToUuid(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpTicketId_1 = TicketId(_tmp_5)
          }
          val _tmpReason: AuditReason
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfReason)
          }
          val _tmp_7: AuditReason? = __converters.stringToAuditReason(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.AuditReason', but it was NULL.")
          } else {
            _tmpReason = _tmp_7
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpResolved: Boolean
          val _tmp_8: Int
          // As above, resolved is true for any non-zero stored value.
          _tmp_8 = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp_8 != 0
          val _tmpResolvedBy: UserId?
          if (_stmt.isNull(_columnIndexOfResolvedBy)) {
            _tmpResolvedBy = null
          } else {
            val _tmp_9: UserId
            val _tmp_10: String?
            if (_stmt.isNull(_columnIndexOfResolvedBy)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _stmt.getText(_columnIndexOfResolvedBy)
            }
            val _tmp_11: Uuid? = __converters.stringToUuid(_tmp_10)
            if (_tmp_11 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_9 = UserId(_tmp_11)
            }
            _tmpResolvedBy = _tmp_9
          }
          val _tmpResolvedAt: Instant?
          val _tmp_12: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmp_12 = null
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfResolvedAt)
          }
          // A NULL resolved_at, as on audits never resolved, becomes whatever stringToInstant
          // returns for null.
          _tmpResolvedAt = __converters.stringToInstant(_tmp_12)
          val _tmpCreatedByUserId: UserId
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfCreatedByUserId)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfCreatedByUserId)
          }
          val _tmp_14: Uuid? = __converters.stringToUuid(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedByUserId = UserId(_tmp_14)
          }
          val _tmpCreatedAt: Instant
          val _tmp_15: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_15 = null
          } else {
            _tmp_15 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_16: Instant? = __converters.stringToInstant(_tmp_15)
          if (_tmp_16 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_16
          }
          // Every row becomes one entity appended in step order.
          _item = TicketAuditEntity(_tmpId,_tmpAccountId,_tmpTicketId_1,_tmpReason,_tmpNote,_tmpResolved,_tmpResolvedBy,_tmpResolvedAt,_tmpCreatedByUserId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the unresolved audits of one account, each paired with its ticket's serial numbers and
   * status and the creator's name, ordered by stored created_at text, largest first.
   */
  public override fun observeAuditSummaries(accountId: AccountId): Flow<List<TicketAuditDetail>> {
    // trimMargin strips everything up to each '|' and drops the blank first and last lines,
    // leaving plain SQL. The aliases give the joined columns the exact names looked up below. LEFT
    // JOIN keeps an audit even when its ticket or creator row is missing; the joined columns then
    // read as NULL and end up null in the detail instead of hiding the audit.
    val _sql: String = """
        |
        |            SELECT ta.*,
        |                   t.serial_number AS serial_number,
        |                   t.tentative_serial_number AS tentative_serial_number,
        |                   t.status AS ticket_status,
        |                   u.name AS created_by_name
        |            FROM ticket_audit ta
        |            LEFT JOIN ticket t ON t.id = ta.ticket_id
        |            LEFT JOIN user u ON u.id = ta.created_by_user_id
        |            WHERE ta.account_id = ? AND ta.resolved = 0
        |            ORDER BY ta.created_at DESC
        |        
        """.trimMargin()
    // createFlow runs this block again and emits a fresh list each time ticket_audit, ticket or
    // user is invalidated, so a changed ticket status or user name refreshes the summaries as well
    // as audit edits. The false flag runs each query without a transaction.
    return createFlow(__db, false, arrayOf("ticket_audit","ticket","user")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding sits inside the block, so it is repeated on every re-run of the query for this
        // flow.
        val _tmpAccountId: String? = __converters.modelIdToString(accountId)
        if (_tmpAccountId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpAccountId)
        }
        // Lookup is by name, so the ta.* columns and the four aliases must stay distinct in the
        // result for each index to point at the intended column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolvedBy: Int = getColumnIndexOrThrow(_stmt, "resolved_by")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "created_by_user_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serial_number")
        val _columnIndexOfTentativeSerialNumber: Int = getColumnIndexOrThrow(_stmt,
            "tentative_serial_number")
        val _columnIndexOfTicketStatus: Int = getColumnIndexOrThrow(_stmt, "ticket_status")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "created_by_name")
        val _result: MutableList<TicketAuditDetail> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketAuditDetail
          // Serial numbers are read as Long and narrowed with toInt(), which keeps only the low 32
          // bits: 4294967297 would read as 1. A NULL, as when no ticket row matched, stays null.
          val _tmpSerialNumber: Int?
          if (_stmt.isNull(_columnIndexOfSerialNumber)) {
            _tmpSerialNumber = null
          } else {
            _tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
          }
          val _tmpTentativeSerialNumber: Int?
          if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
            _tmpTentativeSerialNumber = null
          } else {
            _tmpTentativeSerialNumber = _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
          }
          // Ticket status is optional here: a missing ticket or NULL status reaches
          // stringToTicketStatus as null and its result is kept without an error.
          val _tmpTicketStatus: TicketStatus?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfTicketStatus)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfTicketStatus)
          }
          _tmpTicketStatus = __converters.stringToTicketStatus(_tmp)
          // created_by_name is null when no user row matched the creator id.
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          // The audit's own columns are decoded exactly as in findByTicket, so they stay strict
          // even though the joined fields are lenient.
          val _tmpEntity: TicketAuditEntity
          val _tmpId: TicketAuditId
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
            _tmpId = TicketAuditId(_tmp_2)
          }
          val _tmpAccountId_1: AccountId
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
            _tmpAccountId_1 = AccountId(_tmp_4)
          }
          val _tmpTicketId: TicketId
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfTicketId)
          }
          val _tmp_6: Uuid? = __converters.stringToUuid(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpTicketId = TicketId(_tmp_6)
          }
          val _tmpReason: AuditReason
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReason)
          }
          val _tmp_8: AuditReason? = __converters.stringToAuditReason(_tmp_7)
          if (_tmp_8 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.AuditReason', but it was NULL.")
          } else {
            _tmpReason = _tmp_8
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpResolved: Boolean
          val _tmp_9: Int
          // Same integer flag decoding as the other readers; the WHERE clause means 0 is the only
          // value expected here.
          _tmp_9 = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp_9 != 0
          val _tmpResolvedBy: UserId?
          if (_stmt.isNull(_columnIndexOfResolvedBy)) {
            _tmpResolvedBy = null
          } else {
            val _tmp_10: UserId
            val _tmp_11: String?
            if (_stmt.isNull(_columnIndexOfResolvedBy)) {
              _tmp_11 = null
            } else {
              _tmp_11 = _stmt.getText(_columnIndexOfResolvedBy)
            }
            val _tmp_12: Uuid? = __converters.stringToUuid(_tmp_11)
            if (_tmp_12 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_10 = UserId(_tmp_12)
            }
            _tmpResolvedBy = _tmp_10
          }
          val _tmpResolvedAt: Instant?
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfResolvedAt)
          }
          // resolved_at is optional and kept as the converter returns it.
          _tmpResolvedAt = __converters.stringToInstant(_tmp_13)
          val _tmpCreatedByUserId: UserId
          val _tmp_14: String?
          if (_stmt.isNull(_columnIndexOfCreatedByUserId)) {
            _tmp_14 = null
          } else {
            _tmp_14 = _stmt.getText(_columnIndexOfCreatedByUserId)
          }
          val _tmp_15: Uuid? = __converters.stringToUuid(_tmp_14)
          if (_tmp_15 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedByUserId = UserId(_tmp_15)
          }
          val _tmpCreatedAt: Instant
          val _tmp_16: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_16 = null
          } else {
            _tmp_16 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          val _tmp_17: Instant? = __converters.stringToInstant(_tmp_16)
          if (_tmp_17 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_17
          }
          // The entity is built first, then wrapped with the four joined values in
          // TicketAuditDetail, in that constructor order.
          _tmpEntity = TicketAuditEntity(_tmpId,_tmpAccountId_1,_tmpTicketId,_tmpReason,_tmpNote,_tmpResolved,_tmpResolvedBy,_tmpResolvedAt,_tmpCreatedByUserId,_tmpCreatedAt)
          _item = TicketAuditDetail(_tmpEntity,_tmpSerialNumber,_tmpTentativeSerialNumber,_tmpTicketStatus,_tmpCreatedByName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** A ticket's audits, resolved or not, with the same ticket and author details. */
  public override fun observeByTicket(ticketId: TicketId): Flow<List<TicketAuditDetail>> {
    // Same SELECT and joins as observeAuditSummaries; only the filter differs, matching ticket_id
    // with no resolved test.
    val _sql: String = """
        |
        |            SELECT ta.*,
        |                   t.serial_number AS serial_number,
        |                   t.tentative_serial_number AS tentative_serial_number,
        |                   t.status AS ticket_status,
        |                   u.name AS created_by_name
        |            FROM ticket_audit ta
        |            LEFT JOIN ticket t ON t.id = ta.ticket_id
        |            LEFT JOIN user u ON u.id = ta.created_by_user_id
        |            WHERE ta.ticket_id = ?
        |            ORDER BY ta.created_at DESC
        |        
        """.trimMargin()
    // Watches the same three tables, so resolving an audit through recordAudit triggers a new
    // emission in which that audit is still present, now marked resolved.
    return createFlow(__db, false, arrayOf("ticket_audit","ticket","user")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bound once per run of the block, before any row is stepped.
        val _tmpTicketIdArg: String? = __converters.modelIdToString(ticketId)
        if (_tmpTicketIdArg == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpTicketIdArg)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolvedBy: Int = getColumnIndexOrThrow(_stmt, "resolved_by")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "created_by_user_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serial_number")
        val _columnIndexOfTentativeSerialNumber: Int = getColumnIndexOrThrow(_stmt,
            "tentative_serial_number")
        val _columnIndexOfTicketStatus: Int = getColumnIndexOrThrow(_stmt, "ticket_status")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "created_by_name")
        val _result: MutableList<TicketAuditDetail> = mutableListOf()
        // Each emitted list is rebuilt from scratch; nothing is carried over between runs of the
        // query.
        while (_stmt.step()) {
          val _item: TicketAuditDetail
          val _tmpSerialNumber: Int?
          if (_stmt.isNull(_columnIndexOfSerialNumber)) {
            _tmpSerialNumber = null
          } else {
            // Same 32-bit narrowing as in observeAuditSummaries; null stays null.
            _tmpSerialNumber = _stmt.getLong(_columnIndexOfSerialNumber).toInt()
          }
          val _tmpTentativeSerialNumber: Int?
          if (_stmt.isNull(_columnIndexOfTentativeSerialNumber)) {
            _tmpTentativeSerialNumber = null
          } else {
            _tmpTentativeSerialNumber = _stmt.getLong(_columnIndexOfTentativeSerialNumber).toInt()
          }
          val _tmpTicketStatus: TicketStatus?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfTicketStatus)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfTicketStatus)
          }
          // A ticket row that is missing still leaves the audit in the list, with a null status.
          _tmpTicketStatus = __converters.stringToTicketStatus(_tmp)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpEntity: TicketAuditEntity
          val _tmpId: TicketAuditId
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
            _tmpId = TicketAuditId(_tmp_2)
          }
          val _tmpAccountId_1: AccountId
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
            _tmpAccountId_1 = AccountId(_tmp_4)
          }
          val _tmpTicketId: TicketId
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfTicketId)
          }
          // The audit's own ticket_id is required even though the joined ticket row may be absent.
          val _tmp_6: Uuid? = __converters.stringToUuid(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpTicketId = TicketId(_tmp_6)
          }
          val _tmpReason: AuditReason
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReason)
          }
          val _tmp_8: AuditReason? = __converters.stringToAuditReason(_tmp_7)
          if (_tmp_8 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.AuditReason', but it was NULL.")
          } else {
            _tmpReason = _tmp_8
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpResolved: Boolean
          val _tmp_9: Int
          // Unlike observeAuditSummaries, both 0 and non-zero values occur here, since resolved
          // audits are not filtered out.
          _tmp_9 = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp_9 != 0
          val _tmpResolvedBy: UserId?
          if (_stmt.isNull(_columnIndexOfResolvedBy)) {
            _tmpResolvedBy = null
          } else {
            val _tmp_10: UserId
            val _tmp_11: String?
            if (_stmt.isNull(_columnIndexOfResolvedBy)) {
              _tmp_11 = null
            } else {
              _tmp_11 = _stmt.getText(_columnIndexOfResolvedBy)
            }
            val _tmp_12: Uuid? = __converters.stringToUuid(_tmp_11)
            if (_tmp_12 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_10 = UserId(_tmp_12)
            }
            _tmpResolvedBy = _tmp_10
          }
          val _tmpResolvedAt: Instant?
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfResolvedAt)
          }
          // On resolved rows this holds the time recordAudit wrote; on open rows the converter
          // sees null.
          _tmpResolvedAt = __converters.stringToInstant(_tmp_13)
          val _tmpCreatedByUserId: UserId
          val _tmp_14: String?
          if (_stmt.isNull(_columnIndexOfCreatedByUserId)) {
            _tmp_14 = null
          } else {
            _tmp_14 = _stmt.getText(_columnIndexOfCreatedByUserId)
          }
          val _tmp_15: Uuid? = __converters.stringToUuid(_tmp_14)
          if (_tmp_15 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedByUserId = UserId(_tmp_15)
          }
          val _tmpCreatedAt: Instant
          val _tmp_16: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_16 = null
          } else {
            _tmp_16 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          // A null creation time fails the whole emission with IllegalStateException.
          val _tmp_17: Instant? = __converters.stringToInstant(_tmp_16)
          if (_tmp_17 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_17
          }
          _tmpEntity = TicketAuditEntity(_tmpId,_tmpAccountId_1,_tmpTicketId,_tmpReason,_tmpNote,_tmpResolved,_tmpResolvedBy,_tmpResolvedAt,_tmpCreatedByUserId,_tmpCreatedAt)
          // Joined values are wrapped around the decoded entity exactly as in
          // observeAuditSummaries.
          _item = TicketAuditDetail(_tmpEntity,_tmpSerialNumber,_tmpTentativeSerialNumber,_tmpTicketStatus,_tmpCreatedByName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one audit resolved, storing who resolved it and when. An id that matches no row changes
   * nothing and raises no error; calling it again on a resolved audit overwrites resolved_by and
   * resolved_at with the newer values.
   */
  public override suspend fun recordAudit(
    auditId: TicketAuditId,
    resolvedBy: UserId,
    resolvedAt: Instant,
  ) {
    // Placeholder order is resolved_by, resolved_at, then id, and the three binds below follow
    // that order.
    val _sql: String = "UPDATE ticket_audit SET resolved = 1, resolved_by = ?, resolved_at = ? WHERE id = ?"
    // Runs on a writable connection in a transaction; the change to ticket_audit is what makes
    // both observe flows query again.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmpResolvedBy: String? = __converters.modelIdToString(resolvedBy)
        if (_tmpResolvedBy == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmpResolvedBy)
        }
        // Unlike the read paths, resolvedAt is non-null here, yet a null converter result is still
        // bound as NULL.
        val _tmpResolvedAt: String? = __converters.instantToString(resolvedAt)
        if (_tmpResolvedAt == null) {
          _stmt.bindNull(2)
        } else {
          _stmt.bindText(2, _tmpResolvedAt)
        }
        // The audit id goes last, into the WHERE placeholder.
        val _tmpAuditId: String? = __converters.modelIdToString(auditId)
        if (_tmpAuditId == null) {
          _stmt.bindNull(3)
        } else {
          _stmt.bindText(3, _tmpAuditId)
        }
        // step() runs the UPDATE once; its Boolean result is dropped, so the method returns Unit.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty: the converter field is built here with its no-argument constructor, so
   * nothing has to be supplied for this class, and no auto-migration specs are named.
   */
  public companion object {
    public fun getRequiredTypeConverters(): List<KClass<*>> =
        emptyList()

    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> =
        emptyList()
  }
}
