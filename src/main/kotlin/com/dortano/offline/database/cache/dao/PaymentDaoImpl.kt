/*
 * Saves and reads rows of the payment table through a RoomDatabase, turning PaymentEntity fields
 * into column values and back with one shared TypeConverters instance. Ids become text through
 * uuidToString or modelIdToString, money is stored as a Long, the payment method and timestamps
 * are stored as text, and the voided flag is stored as an integer. Writes go through one of two
 * insert adapters that differ only in their conflict clause, and they run on a writable connection
 * inside a transaction. Each read prepares a statement, binds parameters by 1-based index, maps
 * columns by name into PaymentEntity, and closes the statement in finally. A ticket's payments are
 * hidden by setting void, never removed, and all three read queries skip voided rows.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.PaymentEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

public class PaymentDaoImpl(
  __db: RoomDatabase,
) : PaymentDao {
  /**
   * The database that every method passes to performSuspending. It is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both adapters and by every query. The adapters' bind methods
   * read it when a save runs, not when the adapters are built.
   */
  private val __converters: TypeConverters

  /**
   * Used only by savePayment. It writes with INSERT OR ABORT.
   */
  private val __insertAdapterOfPaymentEntity: EntityInsertAdapter<PaymentEntity>

  /**
   * Used only by savePayments. It writes with INSERT OR REPLACE, and its bind method matches the
   * insert adapter's column for column.
   */
  private val __replaceAdapterOfPaymentEntity: EntityInsertAdapter<PaymentEntity>

  /**
   * Fields are assigned here rather than at their declarations, and __converters is assigned
   * before the adapters that use it are created.
   */
  init {
    // The constructor parameter has the same name as the field, so the bare name refers to the
    // parameter and this. is needed to reach the field.
    this.__db = __db
    // The converters are built here instead of being passed in, which is why getRequiredConverters
    // returns an empty list.
    this.__converters = TypeConverters()
    // The insert and replace adapters bind the same nine columns in the same order. Only the
    // conflict clause in the SQL differs, so a column change must be made in both.
    this.__insertAdapterOfPaymentEntity = object : EntityInsertAdapter<PaymentEntity>() {
      // The nine placeholders map to bind indexes 1 to 9 in the order of the column list: id is 1,
      // account_id 2, ticket_id 3, payment_type 4, amount 5, reference_number 6, void 7,
      // created_at 8 and created_by 9.
      override protected fun createQuery(): String =
          "INSERT OR ABORT INTO `payment` (`id`,`account_id`,`ticket_id`,`payment_type`,`amount`,`reference_number`,`void`,`created_at`,`created_by`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binds one entity's fields to the nine placeholders. Each nullable converter result becomes
      // SQL NULL, and void is the only column bound without a null check.
      override protected fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
        // The identifier types hold a Uuid the Kotlin type allows to be null. A null one fails
        // here with IllegalStateException before anything is written.
        val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'PaymentId' to a NOT NULL column." }
        // The id has already passed checkNotNull, but uuidToString returns String?. A null result
        // from it binds NULL to the id column.
        val _tmpId: String? = __converters.uuidToString(_data)
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpId)
        }
        // Same null check and conversion as the id, applied to the owning account. The result goes
        // to placeholder 2.
        val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
        val _tmpAccountId: String? = __converters.uuidToString(_data_1)
        if (_tmpAccountId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAccountId)
        }
        // The ticket id is bound to placeholder 3. findPaymentsForCustomer and deletePaymentById
        // later match this column against modelIdToString of a TicketId.
        val _data_2: Uuid = checkNotNull(entity.ticketId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TicketId' to a NOT NULL column." }
        val _tmpTicketId: String? = __converters.uuidToString(_data_2)
        if (_tmpTicketId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTicketId)
        }
        // The payment method is stored as the text that paymentMethodToString returns. On read,
        // stringToPaymentMethod must turn that text back into a non-null value, or the whole read
        // fails.
        val _tmpPaymentMethod: String? = __converters.paymentMethodToString(entity.paymentMethod)
        if (_tmpPaymentMethod == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPaymentMethod)
        }
        // Money is stored as the Long that moneyToLong returns. A null result binds SQL NULL.
        val _tmpAmount: Long? = __converters.moneyToLong(entity.amount)
        if (_tmpAmount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpAmount)
        }
        // The reference number is the only nullable column written without a converter.
        val _tmpReferenceNumber: String? = entity.referenceNumber
        if (_tmpReferenceNumber == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReferenceNumber)
        }
        // The voided flag is stored as 1 or 0. The read side treats any nonzero value as voided.
        val _tmp: Int = if (entity.voided) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // created_at holds the text that instantToString returns. The range filters and ORDER BY
        // in findPayments and findByPeriod compare this text, so they follow the ordering of that
        // text form.
        val _tmpCreatedAt: String? = __converters.instantToString(entity.createdAt)
        if (_tmpCreatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCreatedAt)
        }
        // The creating user is checked and bound last, at placeholder 9, which matches the final
        // column in the list.
        val _data_3: Uuid = checkNotNull(entity.createdBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmpCreatedBy: String? = __converters.uuidToString(_data_3)
        if (_tmpCreatedBy == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCreatedBy)
        }
      }
    }
    // Same bindings as the insert adapter above; only the conflict clause differs.
    this.__replaceAdapterOfPaymentEntity = object : EntityInsertAdapter<PaymentEntity>() {
      // This differs from the insert adapter only in OR REPLACE. When a row with a conflicting key
      // exists, SQLite deletes it and inserts the new one.
      override protected fun createQuery(): String =
          "INSERT OR REPLACE INTO `payment` (`id`,`account_id`,`ticket_id`,`payment_type`,`amount`,`reference_number`,`void`,`created_at`,`created_by`) VALUES (?,?,?,?,?,?,?,?,?)"

      // A change to the payment columns has to be made both here and in the insert adapter's bind.
      override protected fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
        // Because savePayments runs in one transaction, a null id found on any entity in the list
        // throws from inside that transaction, before that entity is written.
        val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'PaymentId' to a NOT NULL column." }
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
        val _data_2: Uuid = checkNotNull(entity.ticketId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TicketId' to a NOT NULL column." }
        val _tmpTicketId: String? = __converters.uuidToString(_data_2)
        if (_tmpTicketId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTicketId)
        }
        val _tmpPaymentMethod: String? = __converters.paymentMethodToString(entity.paymentMethod)
        if (_tmpPaymentMethod == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPaymentMethod)
        }
        val _tmpAmount: Long? = __converters.moneyToLong(entity.amount)
        if (_tmpAmount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpAmount)
        }
        val _tmpReferenceNumber: String? = entity.referenceNumber
        if (_tmpReferenceNumber == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReferenceNumber)
        }
        val _tmp: Int = if (entity.voided) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpCreatedAt: String? = __converters.instantToString(entity.createdAt)
        if (_tmpCreatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCreatedAt)
        }
        val _data_3: Uuid = checkNotNull(entity.createdBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
        val _tmpCreatedBy: String? = __converters.uuidToString(_data_3)
        if (_tmpCreatedBy == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCreatedBy)
        }
      }
    }
  }

  /**
   * Uses INSERT OR ABORT, so saving a payment whose id already exists fails instead of overwriting
   * it. This differs from savePayments.
   */
  public override suspend fun savePayment(Payment: PaymentEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPaymentEntity.insert(_connection, Payment)
  }

  /**
   * Uses INSERT OR REPLACE, so each payment whose id already exists replaces the stored row,
   * including its void flag. An empty list writes nothing.
   */
  public override suspend fun savePayments(payments: List<PaymentEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __replaceAdapterOfPaymentEntity.insert(_connection, payments)
  }

  /**
   * Returns an account's non-voided payments, sorted by created_at, with optional filters on
   * method, date range and ticket location. The inner JOIN keeps only payments whose ticket_id
   * matches a row in ticket, even when locationId is null. The table has to exist with a
   * location_id column for the query to prepare.
   */
  public override suspend fun findPayments(
    accountId: AccountId,
    fromDate: Instant?,
    toDate: Instant?,
    method: PaymentMethod?,
    locationId: LocationId?,
  ): List<PaymentEntity> {
    // Each optional filter appears as "? IS NULL OR ...", so its value is bound twice: once for
    // the null test and once for the comparison. A null argument turns that filter off. Bindings
    // 2–3 are the method, 4–5 fromDate, 6–7 toDate and 8–9 locationId, and they must stay in that
    // order.
    val _sql: String = """
        |
        |            SELECT payment.*
        |            FROM payment
        |            JOIN ticket ON ticket.id = payment.ticket_id
        |            WHERE
        |                payment.account_id = ?
        |                AND (? IS NULL OR payment_type == ?)
        |                AND (? IS NULL OR payment.created_at >= ?)
        |                AND (? IS NULL OR payment.created_at <= ?)
        |                AND NOT void
        |                AND (? IS NULL OR ticket.location_id = ?)
        |            ORDER BY payment.created_at ASC
        |        
        """.trimMargin()
    // The flags open a read-only connection that is not in a transaction. The writes above pass
    // the reverse flags.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so an error from binding, a missing column or a null
      // field still releases it.
      try {
        // SQLite numbers parameters from 1. Each index below is set explicitly, so the order of
        // the Kotlin statements does not change which placeholder gets which value.
        var _argIndex: Int = 1
        // The account is converted with modelIdToString here, while findByPeriod takes a raw Uuid
        // and uses uuidToString.
        val _tmpAccountIdParam: String? = __converters.modelIdToString(accountId)
        if (_tmpAccountIdParam == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpAccountIdParam)
        }
        // Example: when method is null, placeholders 2 and 3 get NULL, "NULL IS NULL" is true and
        // the method filter passes every row. When method is set, placeholder 2 gets text, so the
        // IS NULL test is false and payment_type must equal placeholder 3.
        _argIndex = 2
        // The same conversion is done once per placeholder. Both calls get the same argument, so
        // the two slots hold the same value.
        val _tmpMethod: String? = __converters.paymentMethodToString(method)
        if (_tmpMethod == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpMethod)
        }
        // This is the comparison half of the method filter. It matters only when placeholder 2 was
        // not NULL.
        _argIndex = 3
        val _tmpMethod_1: String? = __converters.paymentMethodToString(method)
        if (_tmpMethod_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpMethod_1)
        }
        _argIndex = 4
        // The from bound is inclusive, because the SQL uses >=. A payment created exactly at
        // fromDate is returned.
        val _tmpFromDate: String? = __converters.instantToString(fromDate)
        if (_tmpFromDate == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpFromDate)
        }
        _argIndex = 5
        // This is the comparison half of the fromDate filter, with the same value as placeholder
        // 4.
        val _tmpFromDate_1: String? = __converters.instantToString(fromDate)
        if (_tmpFromDate_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpFromDate_1)
        }
        _argIndex = 6
        // The to bound is also inclusive, because the SQL uses <=. When fromDate and toDate are
        // the same instant, only payments whose created_at text equals that value match.
        val _tmpToDate: String? = __converters.instantToString(toDate)
        if (_tmpToDate == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpToDate)
        }
        _argIndex = 7
        val _tmpToDate_1: String? = __converters.instantToString(toDate)
        if (_tmpToDate_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpToDate_1)
        }
        _argIndex = 8
        // The location filter compares ticket.location_id, not a payment column, so it depends on
        // the JOIN above.
        val _tmpLocationId: String? = __converters.modelIdToString(locationId)
        if (_tmpLocationId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpLocationId)
        }
        _argIndex = 9
        // This is the comparison half of the location filter, with the same value as placeholder
        // 8.
        val _tmpLocationId_1: String? = __converters.modelIdToString(locationId)
        if (_tmpLocationId_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpLocationId_1)
        }
        // Columns are looked up by name, so the SELECT column order does not matter. A missing
        // column throws instead of returning -1.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // SELECT payment.* returns only payment's columns, so each of these names resolves to a
        // payment column and no ticket column can be picked by mistake.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "reference_number")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "void")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
        // Filled one row at a time in the loop below and returned as the block's value.
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // Rows are added in the order SQLite returns them, which the query sorts by created_at
        // ascending. No rows gives an empty list.
        while (_stmt.step()) {
          // Each field is built in a separate local first, so PaymentEntity is only constructed
          // once all nine values have been read and checked.
          val _item: PaymentEntity
          val _tmpId: PaymentId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            // getText is called only after isNull is false. A NULL column reaches the converter as
            // a Kotlin null.
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          // A NULL in any required column, or text the converter maps to null, stops the whole
          // read with IllegalStateException. No partial list is returned.
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          // A converter result of null, whether from a NULL column or from text the converter
          // rejects, ends the read here.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            // Wraps the parsed Uuid in the PaymentId type that PaymentEntity expects.
            _tmpId = PaymentId(_tmp_1)
          }
          val _tmpAccountId: AccountId
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
          }
          // The account column gets the same NULL and conversion checks as the id, and the result
          // is wrapped in AccountId.
          val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpAccountId = AccountId(_tmp_3)
          }
          val _tmpTicketId: TicketId
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfTicketId)
          }
          // A NULL or unparseable ticket_id stops the read in the same way, and the result is
          // wrapped in TicketId.
          val _tmp_5: Uuid? = __converters.stringToUuid(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpTicketId = TicketId(_tmp_5)
          }
          val _tmpPaymentMethod: PaymentMethod
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          // The text written by paymentMethodToString is turned back into a value here. If the
          // converter returns null, the read fails.
          val _tmp_7: PaymentMethod? = __converters.stringToPaymentMethod(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.PaymentMethod', but it was NULL.")
          } else {
            _tmpPaymentMethod = _tmp_7
          }
          val _tmpAmount: Money
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_8 = null
          } else {
            // amount is read with getLong, which matches the bindLong used when saving.
            _tmp_8 = _stmt.getLong(_columnIndexOfAmount)
          }
          // longToMoney is the read-side partner of moneyToLong. A null result aborts the read.
          val _tmp_9: Money? = __converters.longToMoney(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
          } else {
            _tmpAmount = _tmp_9
          }
          // The reference number stays null when the column is NULL; it is the only field allowed
          // to.
          val _tmpReferenceNumber: String?
          if (_stmt.isNull(_columnIndexOfReferenceNumber)) {
            _tmpReferenceNumber = null
          } else {
            // Text is read only for a non-null column, so an empty string and NULL stay different.
            _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          }
          val _tmpVoided: Boolean
          val _tmp_10: Int
          // The void column is read as an integer. With the NOT void filter in these queries,
          // every row returned reads false.
          _tmp_10 = _stmt.getLong(_columnIndexOfVoided).toInt()
          // Example: a stored 1 gives true and a stored 0 gives false.
          _tmpVoided = _tmp_10 != 0
          val _tmpCreatedAt: Instant
          val _tmp_11: String?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_11 = null
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfCreatedAt)
          }
          // stringToInstant reverses instantToString. A NULL column or a null result aborts the
          // read.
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
          // The creator column gets the same checks as the other ids, and the result is wrapped in
          // UserId.
          val _tmp_14: Uuid? = __converters.stringToUuid(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpCreatedBy = UserId(_tmp_14)
          }
          // The arguments are passed by position in the order of PaymentEntity's constructor. They
          // must follow that order, not the column order of the query.
          _item = PaymentEntity(_tmpId,_tmpAccountId,_tmpTicketId,_tmpPaymentMethod,_tmpAmount,_tmpReferenceNumber,_tmpVoided,_tmpCreatedAt,_tmpCreatedBy)
          // Rows keep the order the loop sees them in, so the list follows the query's ORDER BY.
          _result.add(_item)
        }
        // This list is the block's result, and performSuspending returns it to the caller.
        _result
      } finally {
        // Closing here releases the statement whether the loop finished or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Despite the name, nothing is deleted. Every payment on the ticket gets void set, which hides
   * it from findPayments and findPaymentsForCustomer, and the rows stay in the table.
   */
  public override suspend fun deletePaymentById(ticketId: TicketId): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE payment SET void = true WHERE ticket_id = ?"
    // The statement is prepared on the connection that performSuspending opened for writing, so
    // the update runs inside that transaction.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The query has one placeholder, the ticket id.
      var _argIndex: Int = 1
      // The ticket id is converted with modelIdToString, the same conversion
      // findPaymentsForCustomer uses for its match.
      val _tmpTicketIdParam: String? = __converters.modelIdToString(ticketId)
      if (_tmpTicketIdParam == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmpTicketIdParam)
      }
      // The statement is stepped once with no result check. A ticket with no payments changes no
      // rows and raises no error.
      _stmt.step()
    } finally {
      // The statement is closed even when binding or stepping throws.
      _stmt.close()
    }
  }

  /**
   * Returns the payments on one ticket that are not voided, in no guaranteed order because the
   * query has no ORDER BY.
   */
  public override suspend fun findPaymentsForCustomer(ticketId: TicketId): List<PaymentEntity> {
    // Only ticket_id and void are tested. Payments on the ticket are returned whatever account_id
    // they hold.
    val _sql: String = "SELECT * FROM payment WHERE ticket_id = ? AND NOT void"
    // This read uses the same read-only, non-transaction flags as findPayments.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, as in findPayments.
      try {
        var _argIndex: Int = 1
        // A converter result of null binds NULL, and "ticket_id = NULL" matches no rows, so the
        // result is an empty list.
        val _tmpTicketIdParam: String? = __converters.modelIdToString(ticketId)
        if (_tmpTicketIdParam == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpTicketIdParam)
        }
        // SELECT * is mapped by column name, so the mapping still works if the table's column
        // order changes.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "reference_number")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "void")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // Each row goes through the same NULL checks as in findPayments. One bad row fails the
        // whole call.
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: PaymentId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = PaymentId(_tmp_1)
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
          val _tmpTicketId: TicketId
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
            _tmpTicketId = TicketId(_tmp_5)
          }
          val _tmpPaymentMethod: PaymentMethod
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmp_7: PaymentMethod? = __converters.stringToPaymentMethod(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.PaymentMethod', but it was NULL.")
          } else {
            _tmpPaymentMethod = _tmp_7
          }
          val _tmpAmount: Money
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmp_9: Money? = __converters.longToMoney(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
          } else {
            _tmpAmount = _tmp_9
          }
          val _tmpReferenceNumber: String?
          if (_stmt.isNull(_columnIndexOfReferenceNumber)) {
            _tmpReferenceNumber = null
          } else {
            _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          }
          val _tmpVoided: Boolean
          val _tmp_10: Int
          // void is read without an isNull check. getLong returns the column's integer value.
          _tmp_10 = _stmt.getLong(_columnIndexOfVoided).toInt()
          // Rows that reach this line passed "NOT void", so this gives false.
          _tmpVoided = _tmp_10 != 0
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
          // Built in the same constructor order as in findPayments.
          _item = PaymentEntity(_tmpId,_tmpAccountId,_tmpTicketId,_tmpPaymentMethod,_tmpAmount,_tmpReferenceNumber,_tmpVoided,_tmpCreatedAt,_tmpCreatedBy)
          _result.add(_item)
        }
        // An empty list is returned when the ticket has no non-voided payments.
        _result
      } finally {
        // Releases the statement on both the normal path and the error path.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike findPayments, the date bounds are required here and there is no JOIN, so payments whose
   * ticket row is missing are still returned. The optional filters are paymentMethod and ticketId.
   */
  public override suspend fun findByPeriod(
    accountId: Uuid,
    from: Instant,
    to: Instant,
    paymentMethod: PaymentMethod?,
    ticketId: Uuid?,
  ): List<PaymentEntity> {
    // Example: with paymentMethod null and ticketId set, placeholders 4 and 5 are NULL, so the
    // method filter is off, and placeholders 6 and 7 hold the ticket text, so ticket_id must match
    // it.
    val _sql: String = """
        |
        |            SELECT * FROM payment
        |            WHERE account_id = ?
        |                AND created_at >= ?
        |                AND created_at <= ?
        |                AND (? IS NULL OR payment_type == ?)
        |                AND (? IS NULL OR ticket_id = ?)
        |                AND NOT void
        |            ORDER BY created_at ASC
        |        
        """.trimMargin()
    // The read runs on the same read-only, non-transaction connection type as the other queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The account is passed as a raw Uuid, so it is converted with uuidToString rather than
        // modelIdToString.
        val _tmpAccountIdParam: String? = __converters.uuidToString(accountId)
        if (_tmpAccountIdParam == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpAccountIdParam)
        }
        _argIndex = 2
        // Each required bound is bound once because it has no IS NULL test. If the converter
        // returns null, the comparison with NULL is never true and no rows match.
        val _tmpFrom: String? = __converters.instantToString(from)
        if (_tmpFrom == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpFrom)
        }
        _argIndex = 3
        // The upper bound is inclusive, because the SQL uses <=.
        val _tmpTo: String? = __converters.instantToString(to)
        if (_tmpTo == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpTo)
        }
        _argIndex = 4
        // This is the IS NULL half of the optional method filter. Placeholder 5 must receive the
        // same value.
        val _tmpPaymentMethod: String? = __converters.paymentMethodToString(paymentMethod)
        if (_tmpPaymentMethod == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpPaymentMethod)
        }
        _argIndex = 5
        // This is the comparison half of the method filter, used only when placeholder 4 is not
        // NULL.
        val _tmpPaymentMethod_1: String? = __converters.paymentMethodToString(paymentMethod)
        if (_tmpPaymentMethod_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpPaymentMethod_1)
        }
        _argIndex = 6
        // ticketId is a raw Uuid? here. Its converted value is the null test at placeholder 6.
        val _tmpTicketIdParam: String? = __converters.uuidToString(ticketId)
        if (_tmpTicketIdParam == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpTicketIdParam)
        }
        _argIndex = 7
        // This is the ticket_id comparison value, which matches placeholder 6.
        val _tmpTicketIdParam_1: String? = __converters.uuidToString(ticketId)
        if (_tmpTicketIdParam_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpTicketIdParam_1)
        }
        // Columns are resolved by name from SELECT *, the same way as in the other two reads.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfReferenceNumber: Int = getColumnIndexOrThrow(_stmt, "reference_number")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "void")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // Rows arrive sorted by created_at ascending, and the list keeps that order.
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: PaymentId
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfId)
          }
          val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpId = PaymentId(_tmp_1)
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
          val _tmpTicketId: TicketId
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
            _tmpTicketId = TicketId(_tmp_5)
          }
          val _tmpPaymentMethod: PaymentMethod
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmp_7: PaymentMethod? = __converters.stringToPaymentMethod(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.PaymentMethod', but it was NULL.")
          } else {
            _tmpPaymentMethod = _tmp_7
          }
          val _tmpAmount: Money
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmp_9: Money? = __converters.longToMoney(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
          } else {
            _tmpAmount = _tmp_9
          }
          val _tmpReferenceNumber: String?
          if (_stmt.isNull(_columnIndexOfReferenceNumber)) {
            _tmpReferenceNumber = null
          } else {
            _tmpReferenceNumber = _stmt.getText(_columnIndexOfReferenceNumber)
          }
          val _tmpVoided: Boolean
          val _tmp_10: Int
          // The stored integer is read without a null check, the same way as in the other reads.
          _tmp_10 = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp_10 != 0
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
          // The arguments are passed in PaymentEntity's constructor order, as in the other
          // readers.
          _item = PaymentEntity(_tmpId,_tmpAccountId,_tmpTicketId,_tmpPaymentMethod,_tmpAmount,_tmpReferenceNumber,_tmpVoided,_tmpCreatedAt,_tmpCreatedBy)
          _result.add(_item)
        }
        // This is returned through performSuspending. An empty period gives an empty list.
        _result
      } finally {
        // The statement is closed on both success and failure.
        _stmt.close()
      }
    }
  }

  /**
   * This DAO needs no converters supplied from outside and depends on nothing else, so both lists
   * are empty.
   */
  public companion object {
    /**
     * The list is empty because this DAO creates its own TypeConverters in init.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * The list is empty because this DAO uses no other DAO or type.
     */
    public fun getDependencies(): List<KClass<*>> = emptyList()
  }
}
