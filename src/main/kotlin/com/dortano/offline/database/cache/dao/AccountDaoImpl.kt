/*
 * Maps account rows to and from AccountEntity over a Room database. Writes go through an INSERT OR
 * REPLACE adapter or a partial UPDATE. Reads prepare a SELECT by id, bind the id as text and
 * decode the rows in readList. Ids, the creation instant, money and currency pass through one
 * TypeConverters instance, nullable text goes through bindNullableText and readNullableText, the
 * unit is stored by its enum name and booleans are stored as 0 or 1. Writes run in a transaction
 * on a writable connection, get runs on a read-only connection, and observe re-runs its query when
 * the account table changes.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.AccountEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CacheRootDao].
 */
public class AccountDaoImpl(
  __db: RoomDatabase,
) : CacheRootDao {
  private val __db: RoomDatabase = __db

  /**
   * The same instance binds and reads, so a value stored by instantToString, moneyToLong or
   * currencyToString must read back through stringToInstant, longToMoney or stringToCurrency.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Placeholders are positional: the n-th column named in the INSERT takes the value bound at
   * index n in bind. Adding or reordering a column means changing both the column list and every
   * index below.
   */
  private val __insertAdapterOfAccountEntity: EntityInsertAdapter<AccountEntity> = object : EntityInsertAdapter<AccountEntity>() {
    // When a row clashes with an existing key, OR REPLACE removes the old row and inserts the new
    // one, so upsert overwrites every column, including created_at and owner_id.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `account` (`id`,`owner_id`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`created_at`,`email`,`name`,`phone_number`,`rounding_increment`,`signature_message`,`unit`,`currency`,`leads_username`,`leads_password`,`leads_store_id`,`leads_auto_submit`,`cash_drawer_enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
      // If the converter yields null, checkNotNull throws IllegalStateException with this message
      // instead of binding NULL to the id column.
      statement.bindText(1, checkNotNull(__converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(__converters.modelIdToString(entity.ownerId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." })
      bindNullableText(statement, 3, entity.address.address1)
      bindNullableText(statement, 4, entity.address.address2)
      bindNullableText(statement, 5, entity.address.town)
      bindNullableText(statement, 6, entity.address.region)
      bindNullableText(statement, 7, entity.address.postcode)
      bindNullableText(statement, 8, entity.address.country)
      // If the converter returns null for the creation instant, !! throws NullPointerException.
      // Currency at index 16 is handled the same way.
      statement.bindText(9, __converters.instantToString(entity.createdAt)!!)
      bindNullableText(statement, 10, entity.email)
      statement.bindText(11, entity.name)
      bindNullableText(statement, 12, entity.phoneNumber)
      // Money is stored as the converter's Long. A null increment is bound as SQL NULL, and
      // readList turns it back into null.
      val _tmpRoundingIncrement: Long? = __converters.moneyToLong(entity.roundingIncrement)
      if (_tmpRoundingIncrement == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpRoundingIncrement)
      }
      bindNullableText(statement, 14, entity.signatureMessage)
      // The unit is stored by its enum constant name and read back with UnitOfMeasure.valueOf, so
      // renaming a constant makes rows saved under the old name fail to load.
      statement.bindText(15, entity.unit.name)
      statement.bindText(16, __converters.currencyToString(entity.currency)!!)
      bindNullableText(statement, 17, entity.leadsUsername)
      bindNullableText(statement, 18, entity.leadsPassword)
      val _tmpLeadsStoreId: Int? = entity.leadsStoreId
      if (_tmpLeadsStoreId == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpLeadsStoreId.toLong())
      }
      // Booleans are stored as 1 or 0, and readList treats any nonzero value as true.
      statement.bindLong(20, if (entity.leadsAutoSubmit) 1L else 0L)
      statement.bindLong(21, if (entity.cashDrawerEnabled) 1L else 0L)
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true. The adapter executes the INSERT OR REPLACE
   * once for this entity.
   */
  public override suspend fun upsert(entity: AccountEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountEntity.insert(_connection, entity)
  }

  /**
   * Returns the first row decoded by readList, or null when no account has this id. The statement
   * is closed in finally even if binding or decoding throws.
   */
  public override suspend fun get(id: Uuid): AccountEntity? {
    val _sql: String = "SELECT * FROM account WHERE id = ?"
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

  /**
   * Each emission re-runs the lookup after any write that invalidates the account table, including
   * writes to other accounts. It emits null while the row is absent instead of failing.
   */
  public override fun observe(id: Uuid): Flow<AccountEntity?> {
    val _sql: String = "SELECT * FROM account WHERE id = ?"
    return createFlow(__db, false, arrayOf("account")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(id)!!)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the editable fields of one account and leaves owner_id, created_at, unit and currency
   * as stored. If no row has the id, the UPDATE changes nothing and raises no error.
   */
  public override suspend fun updateAccount(
    id: Uuid,
    address1: String?,
    address2: String?,
    town: String?,
    region: String?,
    postcode: String?,
    country: String?,
    email: String?,
    name: String,
    phoneNumber: String?,
    roundingIncrement: Money?,
    signatureMessage: String?,
    leadsUsername: String?,
    leadsPassword: String?,
    leadsStoreId: Int?,
    leadsAutoSubmit: Boolean,
    cashDrawerEnabled: Boolean,
  ) {
    // The order of the ? marks fixes the bind indexes below: the sixteen SET values take indexes 1
    // to 16, and the id in WHERE takes 17.
    val _sql: String = "UPDATE account SET address1 = ?, address2 = ?, town = ?, region = ?, postcode = ?, country = ?, email = ?, name = ?, phone_number = ?, rounding_increment = ?, signature_message = ?, leads_username = ?, leads_password = ?, leads_store_id = ?, leads_auto_submit = ?, cash_drawer_enabled = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        bindNullableText(_stmt, 1, address1)
        bindNullableText(_stmt, 2, address2)
        bindNullableText(_stmt, 3, town)
        bindNullableText(_stmt, 4, region)
        bindNullableText(_stmt, 5, postcode)
        bindNullableText(_stmt, 6, country)
        bindNullableText(_stmt, 7, email)
        _stmt.bindText(8, name)
        bindNullableText(_stmt, 9, phoneNumber)
        val _tmpRoundingIncrement: Long? = __converters.moneyToLong(roundingIncrement)
        if (_tmpRoundingIncrement == null) {
          _stmt.bindNull(10)
        } else {
          _stmt.bindLong(10, _tmpRoundingIncrement)
        }
        bindNullableText(_stmt, 11, signatureMessage)
        bindNullableText(_stmt, 12, leadsUsername)
        bindNullableText(_stmt, 13, leadsPassword)
        if (leadsStoreId == null) {
          _stmt.bindNull(14)
        } else {
          _stmt.bindLong(14, leadsStoreId.toLong())
        }
        _stmt.bindLong(15, if (leadsAutoSubmit) 1L else 0L)
        _stmt.bindLong(16, if (cashDrawerEnabled) 1L else 0L)
        _stmt.bindText(17, __converters.uuidToString(id)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun bindNullableText(_stmt: SQLiteStatement, _index: Int, _value: String?) {
    if (_value == null) {
      _stmt.bindNull(_index)
    } else {
      _stmt.bindText(_index, _value)
    }
  }

  /**
   * Looks up every column index by name once, before stepping, so decoding does not depend on the
   * column order of SELECT *. getColumnIndexOrThrow throws if any of the 21 columns is missing
   * from the result.
   */
  private fun readList(_stmt: SQLiteStatement): List<AccountEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
    val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
    val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
    val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
    val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
    val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
    val _columnIndexOfRoundingIncrement: Int = getColumnIndexOrThrow(_stmt, "rounding_increment")
    val _columnIndexOfSignatureMessage: Int = getColumnIndexOrThrow(_stmt, "signature_message")
    val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
    val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
    val _columnIndexOfLeadsUsername: Int = getColumnIndexOrThrow(_stmt, "leads_username")
    val _columnIndexOfLeadsPassword: Int = getColumnIndexOrThrow(_stmt, "leads_password")
    val _columnIndexOfLeadsStoreId: Int = getColumnIndexOrThrow(_stmt, "leads_store_id")
    val _columnIndexOfLeadsAutoSubmit: Int = getColumnIndexOrThrow(_stmt, "leads_auto_submit")
    val _columnIndexOfCashDrawerEnabled: Int = getColumnIndexOrThrow(_stmt, "cash_drawer_enabled")
    val _result: MutableList<AccountEntity> = mutableListOf()
    // Each step yields one row. The constructor arguments are positional and must follow
    // AccountEntity's parameter order. For created_at and currency, checkNotNull throws when the
    // converter returns null.
    while (_stmt.step()) {
      _result.add(
        AccountEntity(
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          UserId(__converters.stringToUuid(_stmt.getText(_columnIndexOfOwnerId))),
          Address(
            readNullableText(_stmt, _columnIndexOfAddress1),
            readNullableText(_stmt, _columnIndexOfAddress2),
            readNullableText(_stmt, _columnIndexOfTown),
            readNullableText(_stmt, _columnIndexOfRegion),
            readNullableText(_stmt, _columnIndexOfPostcode),
            readNullableText(_stmt, _columnIndexOfCountry),
          ),
          checkNotNull(__converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))),
          readNullableText(_stmt, _columnIndexOfEmail),
          _stmt.getText(_columnIndexOfName),
          readNullableText(_stmt, _columnIndexOfPhoneNumber),
          if (_stmt.isNull(_columnIndexOfRoundingIncrement)) null else __converters.longToMoney(_stmt.getLong(_columnIndexOfRoundingIncrement)),
          readNullableText(_stmt, _columnIndexOfSignatureMessage),
          UnitOfMeasure.valueOf(_stmt.getText(_columnIndexOfUnit)),
          checkNotNull(__converters.stringToCurrency(_stmt.getText(_columnIndexOfCurrency))),
          readNullableText(_stmt, _columnIndexOfLeadsUsername),
          readNullableText(_stmt, _columnIndexOfLeadsPassword),
          if (_stmt.isNull(_columnIndexOfLeadsStoreId)) null else _stmt.getLong(_columnIndexOfLeadsStoreId).toInt(),
          _stmt.getLong(_columnIndexOfLeadsAutoSubmit) != 0L,
          _stmt.getLong(_columnIndexOfCashDrawerEnabled) != 0L,
        ),
      )
    }
    // An empty result gives an empty list, which get and observe turn into null through
    // firstOrNull.
    return _result
  }

  /**
   * Tests isNull before reading, so a NULL column becomes a Kotlin null.
   */
  private fun readNullableText(_stmt: SQLiteStatement, _index: Int): String? =
    if (_stmt.isNull(_index)) null else _stmt.getText(_index)
}
