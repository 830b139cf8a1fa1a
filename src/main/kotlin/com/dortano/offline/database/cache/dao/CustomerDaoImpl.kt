/*
 * Maps the customer table to CustomerEntity and returns reads as CachedTicketSummary, pairing each
 * customer with its picture rows. A read decodes customers through readList, then readSummaries
 * passes their ids to loadPictures, which fetches matching picture rows by entity_id on the same
 * connection in chunks. The one-shot and Flow reads run in a transaction so both queries see the
 * same data, and the Flow and paging reads name both the picture and customer tables. The name
 * searches share the WORDS_MATCH filter, whose placeholders callers bind in a fixed order.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CacheAdDao]: customers are read with their pictures,
 * loaded in a second query on the same connection.
 */
public class CustomerDaoImpl(
  __db: RoomDatabase,
) : CacheAdDao {
  private val __db: RoomDatabase = __db

  /**
   * Used by the insert adapter, every read and loadPictures; internal, so it is visible across the
   * module.
   */
  internal val converters: TypeConverters = TypeConverters()

  /**
   * 21 placeholders for 21 columns: bind puts ids in 1 and 2, text in 3 to 13, banned in 14 and
   * the remaining values in 15 to 21.
   */
  private val __insertAdapterOfCustomerEntity: EntityInsertAdapter<CustomerEntity> = object : EntityInsertAdapter<CustomerEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `customer` (`id`,`account_id`,`family_name`,`given_names`,`license_number`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`phone_number`,`email`,`banned`,`price_list_id`,`created_at`,`date_of_birth`,`license_exp_date`,`company_name`,`account_number`,`tax_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
      statement.bindText(1, checkNotNull(converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'CustomerId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      // Eleven values from familyName to email go to parameters 3 through 13, in the INSERT's
      // column order.
      bindTexts(statement, 3, entity.familyName, entity.givenNames, entity.licenseNumber, entity.address.address1, entity.address.address2,
          entity.address.town, entity.address.region, entity.address.postcode, entity.address.country, entity.phoneNumber, entity.email)
      // banned is stored as an integer, 1 for true and 0 for false; readList reads any non-zero
      // value as true.
      statement.bindLong(14, if (entity.banned) 1L else 0L)
      // Seven values fill parameters 15 to 21; the price list id, created_at and both dates pass
      // through the converters, and a null from any of them is bound as NULL.
      bindTexts(statement, 15, converters.modelIdToString(entity.priceListId), converters.instantToString(entity.createdAt),
          converters.localDateToString(entity.dateOfBirth), converters.localDateToString(entity.licenseExpDate), entity.companyName,
          entity.accountNumber, entity.taxId)
    }
  }

  /**
   * Each upsert is one write transaction; with INSERT OR REPLACE an existing customer key has its
   * whole row rewritten.
   */
  public override suspend fun upsert(entities: List<CustomerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomerEntity.insert(_connection, entities)
  }

  public override suspend fun upsert(entity: CustomerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomerEntity.insert(_connection, entity)
  }

  /**
   * One placeholder per id, bound in list order; e.g. two ids give IN (?,?).
   */
  public override suspend fun delete(ids: List<CustomerId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM customer WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: CustomerId in ids) {
          _stmt.bindText(_argIndex, converters.modelIdToString(_item)!!)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Uuid) {
    val _sql: String = "DELETE FROM customer WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.uuidToString(id)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Parameter 1 is the new price list for SET and parameter 2 the customer for WHERE, so the bind
   * order must follow that SQL.
   */
  public override suspend fun updatePriceList(customerId: Uuid, priceListId: Uuid) {
    val _sql: String = "UPDATE customer SET price_list_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.uuidToString(priceListId)!!)
        _stmt.bindText(2, converters.uuidToString(customerId)!!)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCustomer(uuid: Uuid): CachedTicketSummary? {
    val _sql: String = "SELECT * FROM customer WHERE id = ?"
    // Read-only but inside a transaction, because readSummaries runs a second query for pictures
    // and both must see the same rows; null when no customer has the id.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.uuidToString(uuid)!!)
        readSummaries(_connection, _stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCustomer(uuid: Uuid): Flow<CachedTicketSummary> {
    val _sql: String = "SELECT * FROM customer WHERE id = ?"
    // Watches picture as well as customer, so a change to a customer's pictures re-emits the
    // summary; a missing or deleted customer makes the block throw IllegalStateException instead
    // of emitting null.
    return createFlow(__db, true, arrayOf("picture", "customer")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.uuidToString(uuid)!!)
        readSummaries(_connection, _stmt).firstOrNull()
            ?: error("The query result was empty, but expected a single row to return a NON-NULL object of type 'CachedTicketSummary'.")
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages the account's customers through WORDS_MATCH; when excludedId is non-null that customer
   * is left out. The order is family name, then given names, then id.
   */
  public override fun createPagingSource(
    accountId: Uuid,
    firstName: String?,
    lastName: String?,
    phone: String?,
    excludedId: Uuid?,
  ): PagingSource<Int, CachedTicketSummary> =
    QueryPagingSource(__db, arrayOf("picture", "customer"), "SELECT * FROM customer WHERE $WORDS_MATCH AND (? IS NULL OR id <> ?) ORDER BY family_name, given_names, id", { _stmt ->
      val _excludedId: String? = converters.uuidToString(excludedId)
      // Eight values in SQL order: account, first and last name for the given-then-family test,
      // the same two again for the family-then-given test, phone, then excludedId for the IS NULL
      // test and again for the <> test. E.g. firstName "Ann%" with lastName null matches a given
      // name or a family name starting with Ann.
      bindTexts(_stmt, 1, converters.uuidToString(accountId), firstName, lastName, firstName, lastName, phone, _excludedId, _excludedId)
      // The count of arguments bound above, which must match the placeholders in the SQL.
      8
    }) { _connection, _stmt -> readSummaries(_connection, _stmt) }

  public override suspend fun searchByName(accountId: Uuid, pattern: String): List<CachedTicketSummary> {
    val _sql: String = "SELECT * FROM customer WHERE account_id = ? AND (given_names LIKE ? OR family_name LIKE ? OR company_name LIKE ?) ORDER BY family_name, given_names, id"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The pattern is bound three times, against given names, family name and company name, and
        // is used as passed, so any % or _ wildcards come from the caller.
        bindTexts(_stmt, 1, converters.uuidToString(accountId), pattern, pattern, pattern)
        readSummaries(_connection, _stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchByWords(
    accountId: Uuid,
    firstWord: String,
    secondWord: String,
    thirdWord: String,
  ): List<CachedTicketSummary> {
    val _sql: String = "SELECT * FROM customer WHERE $WORDS_MATCH ORDER BY family_name, given_names, id"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Six values: account, firstWord and secondWord for given-then-family, the same two again
        // for family-then-given, then thirdWord for phone. The words are non-null, so the NULL
        // fallback in WORDS_MATCH never applies; pass "%" to match anything.
        bindTexts(_stmt, 1, converters.uuidToString(accountId), firstWord, secondWord, firstWord, secondWord, thirdWord)
        readSummaries(_connection, _stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds _values to consecutive parameters starting at _first and writes SQL NULL for null; e.g.
   * _first 15 with seven values fills 15 to 21.
   */
  private fun bindTexts(_stmt: SQLiteStatement, _first: Int, vararg _values: String?) {
    for ((_offset, _value) in _values.withIndex()) {
      if (_value == null) {
        _stmt.bindNull(_first + _offset)
      } else {
        _stmt.bindText(_first + _offset, _value)
      }
    }
  }

  /** The rows of [_stmt] with their pictures. */
  private fun readSummaries(_connection: SQLiteConnection, _stmt: SQLiteStatement): List<CachedTicketSummary> {
    // Reads every customer row first, since the picture lookup needs all of their ids.
    val _customers: List<CustomerEntity> = readList(_stmt)
    val _pictures: Map<String, List<PictureEntity>> = loadPictures(_connection, _customers.map { converters.modelIdToString(it.id)!! })
    // Keeps the customer query's order; a customer with no pictures gets an empty list.
    return _customers.map { CachedTicketSummary(it, _pictures[converters.modelIdToString(it.id)].orEmpty()) }
  }

  /** Fills in place each customer id's list in [_map] with its pictures, for the query helpers beside this DAO. */
  internal fun fetchPicturesFor(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) {
    // Adds to the lists already in the map instead of replacing them; keys with no pictures keep
    // their lists unchanged.
    for ((_key, _pictures) in loadPictures(_connection, _map.keys.toList())) {
      _map.getValue(_key).addAll(_pictures)
    }
  }

  private fun loadPictures(_connection: SQLiteConnection, _keys: List<String>): Map<String, List<PictureEntity>> {
    // Returning early avoids building IN () with no placeholders and running a query that cannot
    // match.
    if (_keys.isEmpty()) {
      return emptyMap()
    }
    val _result: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
    // Drops duplicate keys and splits the rest into chunks of at most 999, each its own statement,
    // keeping the bound parameters within the 999 limit of older SQLite builds; e.g. 2,500 keys
    // run as 999, 999 and 502.
    for (_chunk: List<String> in _keys.distinct().chunked(999)) {
      val _stringBuilder: StringBuilder = StringBuilder()
      // Names the six columns so the loop below can read them by position 0 to 5.
      _stringBuilder.append("SELECT `account_id`, `entity_id`, `label`, `entity_path`, `modified_at`, `local_path` FROM `picture` WHERE `entity_id` IN (")
      appendPlaceholders(_stringBuilder, _chunk.size)
      _stringBuilder.append(")")
      val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
      try {
        bindTexts(_stmt, 1, *_chunk.toTypedArray())
        while (_stmt.step()) {
          // entity_id (1) and modified_at (4) pass through !!, so a null from their converter
          // throws NullPointerException; local_path (5) may be NULL.
          val _item: PictureEntity = PictureEntity(
            AccountId(converters.stringToUuid(_stmt.getText(0))),
            converters.stringToUuid(_stmt.getText(1))!!,
            _stmt.getText(2),
            _stmt.getText(3),
            converters.stringToInstant(_stmt.getText(4))!!,
            if (_stmt.isNull(5)) null else _stmt.getText(5),
          )
          // Groups by the row's entity_id text, the same string form readSummaries uses as its
          // key.
          _result.getOrPut(_stmt.getText(1)) { mutableListOf() }.add(_item)
        }
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Indexes are found by name once; of the text columns only id, account_id and created_at are
   * read without a NULL check.
   */
  private fun readList(_stmt: SQLiteStatement): List<CustomerEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "family_name")
    val _columnIndexOfGivenNames: Int = getColumnIndexOrThrow(_stmt, "given_names")
    val _columnIndexOfLicenseNumber: Int = getColumnIndexOrThrow(_stmt, "license_number")
    val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
    val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
    val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
    val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
    val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfBanned: Int = getColumnIndexOrThrow(_stmt, "banned")
    val _columnIndexOfPriceListId: Int = getColumnIndexOrThrow(_stmt, "price_list_id")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "date_of_birth")
    val _columnIndexOfLicenseExpDate: Int = getColumnIndexOrThrow(_stmt, "license_exp_date")
    val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "company_name")
    val _columnIndexOfAccountNumber: Int = getColumnIndexOrThrow(_stmt, "account_number")
    val _columnIndexOfTaxId: Int = getColumnIndexOrThrow(_stmt, "tax_id")
    val _result: MutableList<CustomerEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        CustomerEntity(
          CustomerId(converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          readNullableText(_stmt, _columnIndexOfFamilyName),
          readNullableText(_stmt, _columnIndexOfGivenNames),
          readNullableText(_stmt, _columnIndexOfLicenseNumber),
          Address(
            readNullableText(_stmt, _columnIndexOfAddress1),
            readNullableText(_stmt, _columnIndexOfAddress2),
            readNullableText(_stmt, _columnIndexOfTown),
            readNullableText(_stmt, _columnIndexOfRegion),
            readNullableText(_stmt, _columnIndexOfPostcode),
            readNullableText(_stmt, _columnIndexOfCountry),
          ),
          readNullableText(_stmt, _columnIndexOfPhoneNumber),
          readNullableText(_stmt, _columnIndexOfEmail),
          _stmt.getLong(_columnIndexOfBanned) != 0L,
          converters.stringToUuid(readNullableText(_stmt, _columnIndexOfPriceListId))?.let { PriceListId(it) },
          converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))!!,
          converters.stringToLocalDate(readNullableText(_stmt, _columnIndexOfDateOfBirth)),
          converters.stringToLocalDate(readNullableText(_stmt, _columnIndexOfLicenseExpDate)),
          readNullableText(_stmt, _columnIndexOfCompanyName),
          readNullableText(_stmt, _columnIndexOfAccountNumber),
          readNullableText(_stmt, _columnIndexOfTaxId),
        ),
      )
    }
    return _result
  }

  /**
   * Maps a NULL column to null instead of calling getText on it.
   */
  private fun readNullableText(_stmt: SQLiteStatement, _index: Int): String? =
    if (_stmt.isNull(_index)) null else _stmt.getText(_index)

  /**
   * WORDS_MATCH holds six placeholders: account id, two name patterns for given-then-family, two
   * for family-then-given, then phone, and callers bind the same two name patterns to both pairs.
   * IFNULL on each column turns a NULL name or phone into an empty string, so "%" still matches
   * customers missing that field.
   */
  private companion object {
    /**
     * The account's customers whose given names and family name match the first two patterns
     * (in either order) and whose phone number matches the third; a NULL pattern matches all.
     */
    const val WORDS_MATCH: String = "account_id = ?" +
      " AND ((IFNULL(given_names, '') LIKE IFNULL(?, '%') AND IFNULL(family_name, '') LIKE IFNULL(?, '%'))" +
      " OR (IFNULL(family_name, '') LIKE IFNULL(?, '%') AND IFNULL(given_names, '') LIKE IFNULL(?, '%')))" +
      " AND IFNULL(phone_number, '') LIKE IFNULL(?, '%')"
  }
}
