/*
 * Runs a caller-supplied raw SQL query on a given connection and maps each result row into a
 * BuyerEntity. The instance is itself a suspend function of the connection. invoke prepares the
 * statement, applies the query's own binding function and looks up every expected column by name
 * once, then steps through the rows. Text ids become Uuid values through TypeConverters and are
 * wrapped as BuyerId and AccountId, and six address columns are folded into one Address. The
 * statement is closed whether mapping succeeds or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.BuyerId
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid

/**
 * Holds the query to run and the converters used for the id columns; invoke changes neither, so
 * one instance can be invoked repeatedly.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class BuyerQuery(
  private val _query: RoomRawQuery,
  private val converters: TypeConverters,
) : suspend (SQLiteConnection) -> List<BuyerEntity> {
  public override suspend fun invoke(_connection: SQLiteConnection): List<BuyerEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_query.sql)
    try {
      // Parameters must be bound after prepare and before the first step, or the query's
      // placeholders would be read as NULL.
      _query.getBindingFunction().invoke(_stmt)
      // Indexes are resolved once, outside the row loop. A column missing from the query's result
      // set throws here, before any row is read, so the SQL must select all thirteen columns under
      // these names.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAccountNumber: Int = getColumnIndexOrThrow(_stmt, "account_number")
      val _columnIndexOfTaxId: Int = getColumnIndexOrThrow(_stmt, "tax_id")
      val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
      val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
      val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
      val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
      val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
      val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
      val _result: MutableList<BuyerEntity> = mutableListOf()
      // step returns false once the rows run out, so a query matching nothing yields an empty
      // list.
      while (_stmt.step()) {
        val _tmpId: BuyerId
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfId)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfId)
        }
        // If the converter returns null, error throws IllegalStateException and the whole call
        // fails, discarding rows already mapped.
        val _tmp_1: Uuid? = converters.stringToUuid(_tmp)
        if (_tmp_1 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpId = BuyerId(_tmp_1)
        }
        val _tmpAccountId: AccountId
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfAccountId)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
        }
        // account_id follows the same rule as id: a null conversion aborts the read.
        val _tmp_3: Uuid? = converters.stringToUuid(_tmp_2)
        if (_tmp_3 == null) {
          error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        } else {
          _tmpAccountId = AccountId(_tmp_3)
        }
        val _tmpName: String
        // name is read with no null check, unlike every other text column here.
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpAccountNumber: String?
        if (_stmt.isNull(_columnIndexOfAccountNumber)) {
          _tmpAccountNumber = null
        } else {
          _tmpAccountNumber = _stmt.getText(_columnIndexOfAccountNumber)
        }
        val _tmpTaxId: String?
        if (_stmt.isNull(_columnIndexOfTaxId)) {
          _tmpTaxId = null
        } else {
          _tmpTaxId = _stmt.getText(_columnIndexOfTaxId)
        }
        val _tmpAddress1: String?
        if (_stmt.isNull(_columnIndexOfAddress1)) {
          _tmpAddress1 = null
        } else {
          _tmpAddress1 = _stmt.getText(_columnIndexOfAddress1)
        }
        val _tmpAddress2: String?
        if (_stmt.isNull(_columnIndexOfAddress2)) {
          _tmpAddress2 = null
        } else {
          _tmpAddress2 = _stmt.getText(_columnIndexOfAddress2)
        }
        val _tmpTown: String?
        if (_stmt.isNull(_columnIndexOfTown)) {
          _tmpTown = null
        } else {
          _tmpTown = _stmt.getText(_columnIndexOfTown)
        }
        val _tmpRegion: String?
        if (_stmt.isNull(_columnIndexOfRegion)) {
          _tmpRegion = null
        } else {
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
        }
        val _tmpPostcode: String?
        if (_stmt.isNull(_columnIndexOfPostcode)) {
          _tmpPostcode = null
        } else {
          _tmpPostcode = _stmt.getText(_columnIndexOfPostcode)
        }
        val _tmpCountry: String?
        if (_stmt.isNull(_columnIndexOfCountry)) {
          _tmpCountry = null
        } else {
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
        }
        // Address is built even when all six parts are NULL, so each buyer carries an Address
        // object whose fields may all be null.
        val _tmpAddress: Address = Address(_tmpAddress1, _tmpAddress2, _tmpTown, _tmpRegion, _tmpPostcode, _tmpCountry)
        val _tmpPhoneNumber: String?
        if (_stmt.isNull(_columnIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null
        } else {
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        }
        val _tmpEmail: String?
        if (_stmt.isNull(_columnIndexOfEmail)) {
          _tmpEmail = null
        } else {
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        }
        _result.add(BuyerEntity(
          id = _tmpId,
          accountId = _tmpAccountId,
          name = _tmpName,
          accountNumber = _tmpAccountNumber,
          taxId = _tmpTaxId,
          address = _tmpAddress,
          phoneNumber = _tmpPhoneNumber,
          email = _tmpEmail,
        ))
      }
      return _result
    } finally {
      // Closing in finally releases the statement also when a column lookup or error throws.
      _stmt.close()
    }
  }
}
