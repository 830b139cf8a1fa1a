/*
 * Loads one cached customer by id, together with its pictures, as a CachedTicketSummary, or
 * returns null when the query yields no row. The caller's SQL is prepared on the given connection,
 * the customer id is bound as text through converters, and every expected column is resolved by
 * name before any row is read. The rows are stepped twice: a first pass gathers the id keys into a
 * map that fetchPicturesFor receives, then the statement is reset and only the first row is
 * decoded into an Address and a CustomerEntity. The statement is closed in finally whether
 * decoding succeeds or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.PictureEntity

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

/**
 * The sql must take exactly one parameter for the customer id and must select every column named
 * below, or the lookup throws before any row is read.
 */
public suspend fun CustomerDaoImpl.customerByIdQuery(
  sql: String,
  id: Uuid,
  connection: SQLiteConnection,
): CachedTicketSummary? {
  val _stmt = connection.prepare(sql)
  try {
    // SQLite parameter indexes start at 1, so the single id goes into the first slot.
    var _argIndex = 1
    // The converter returns a nullable String; if it yields null, a NULL is bound instead, and an
    // '=' comparison against NULL matches no row.
    val _tmp: String? = this@customerByIdQuery.converters.modelIdToString(value = CustomerId(id))
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, _tmp)
    }
    // Each getColumnIndexOrThrow throws if the result set lacks that column name, so a changed
    // SELECT list fails here rather than later while decoding a row.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "family_name")
    val _columnIndexOfGivenNames: Int = getColumnIndexOrThrow(_stmt, "given_names")
    val _columnIndexOfLicenseNumber: Int = getColumnIndexOrThrow(_stmt, "license_number")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfIsBanned: Int = getColumnIndexOrThrow(_stmt, "banned")
    val _columnIndexOfPriceListId: Int = getColumnIndexOrThrow(_stmt, "price_list_id")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "date_of_birth")
    val _columnIndexOfLicenseExpDate: Int = getColumnIndexOrThrow(_stmt, "license_exp_date")
    val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "company_name")
    val _columnIndexOfAccountNumber: Int = getColumnIndexOrThrow(_stmt, "account_number")
    // The column is named tax_id but is read into the VAT variable and later passed as taxId.
    val _columnIndexOfVatRegNumber: Int = getColumnIndexOrThrow(_stmt, "tax_id")
    val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
    val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
    val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
    val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
    val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
    // First pass: collect customer ids so the related pictures can be loaded together.
    val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
    // Walks all result rows, adding each distinct id as a key with an empty list; duplicate ids
    // keep their first entry.
    while (_stmt.step()) {
      val _tmpKey: String
      _tmpKey = _stmt.getText(_columnIndexOfId)
      if (!_collectionPictures.containsKey(_tmpKey)) {
        _collectionPictures.put(_tmpKey, mutableListOf())
      }
    }
    // Rewinds the statement so the next step reads the first row again; in SQLite a reset keeps
    // the bound id, so the query reruns with the same argument.
    _stmt.reset()
    // Receives the map keyed by customer id text; when no row matched, the map is empty.
    this@customerByIdQuery.fetchPicturesFor(_connection = connection, _map = _collectionPictures)
    val _result: CachedTicketSummary?
    if (_stmt.step()) {
      val _tmpId: Uuid
      val _tmp_1: String?
      if (_stmt.isNull(_columnIndexOfId)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getText(_columnIndexOfId)
      }
      // The id is required: NULL text, or a converter result of null, makes error throw an
      // IllegalStateException, which still reaches the finally block.
      _tmpId = this@customerByIdQuery.converters.stringToUuid(value = _tmp_1)
      ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      val _tmpAccountId: Uuid
      val _tmp_2: String?
      if (_stmt.isNull(_columnIndexOfAccountId)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
      }
      _tmpAccountId = this@customerByIdQuery.converters.stringToUuid(value = _tmp_2)
      ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      val _tmpFamilyName: String?
      if (_stmt.isNull(_columnIndexOfFamilyName)) {
        _tmpFamilyName = null
      } else {
        _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName)
      }
      val _tmpGivenNames: String?
      if (_stmt.isNull(_columnIndexOfGivenNames)) {
        _tmpGivenNames = null
      } else {
        _tmpGivenNames = _stmt.getText(_columnIndexOfGivenNames)
      }
      val _tmpLicenseNumber: String?
      if (_stmt.isNull(_columnIndexOfLicenseNumber)) {
        _tmpLicenseNumber = null
      } else {
        _tmpLicenseNumber = _stmt.getText(_columnIndexOfLicenseNumber)
      }
      val _tmpPhone: String?
      if (_stmt.isNull(_columnIndexOfPhoneNumber)) {
        _tmpPhone = null
      } else {
        _tmpPhone = _stmt.getText(_columnIndexOfPhoneNumber)
      }
      val _tmpEmail: String?
      if (_stmt.isNull(_columnIndexOfEmail)) {
        _tmpEmail = null
      } else {
        _tmpEmail = _stmt.getText(_columnIndexOfEmail)
      }
      val _tmpIsBanned: Boolean
      val _tmp_3: Int
      // The banned flag is stored as an integer, so 0 gives false and any other value, such as 1,
      // gives true.
      _tmp_3 = _stmt.getLong(_columnIndexOfIsBanned).toInt()
      _tmpIsBanned = _tmp_3 != 0
      val _tmpPriceListId: PriceListId?
      if (_stmt.isNull(_columnIndexOfPriceListId)) {
        _tmpPriceListId = null
      } else {
        val _tmpPriceListId_1: Uuid
        val _tmp_4: String?
        if (_stmt.isNull(_columnIndexOfPriceListId)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getText(_columnIndexOfPriceListId)
        }
        _tmpPriceListId_1 = this@customerByIdQuery.converters.stringToUuid(value = _tmp_4)
        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
        // A NULL price_list_id leaves the customer without a price list, while a non-NULL value
        // must convert to a Uuid or error throws.
        _tmpPriceListId = PriceListId(uuid = _tmpPriceListId_1)
      }
      val _tmpCreatedAt: Instant
      val _tmp_5: String?
      if (_stmt.isNull(_columnIndexOfCreatedAt)) {
        _tmp_5 = null
      } else {
        _tmp_5 = _stmt.getText(_columnIndexOfCreatedAt)
      }
      // createdAt is required in the same way as the ids: a NULL column or a null converter result
      // throws.
      _tmpCreatedAt = this@customerByIdQuery.converters.stringToInstant(value = _tmp_5)
      ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      val _tmpDateOfBirth: LocalDate?
      val _tmp_6: String?
      if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
        _tmp_6 = null
      } else {
        _tmp_6 = _stmt.getText(_columnIndexOfDateOfBirth)
      }
      // Unlike createdAt, a null date of birth is kept as null, and so is the licence expiry date
      // below.
      _tmpDateOfBirth = this@customerByIdQuery.converters.stringToLocalDate(value = _tmp_6)
      val _tmpLicenseExpDate: LocalDate?
      val _tmp_7: String?
      if (_stmt.isNull(_columnIndexOfLicenseExpDate)) {
        _tmp_7 = null
      } else {
        _tmp_7 = _stmt.getText(_columnIndexOfLicenseExpDate)
      }
      _tmpLicenseExpDate = this@customerByIdQuery.converters.stringToLocalDate(value = _tmp_7)
      val _tmpCompanyName: String?
      if (_stmt.isNull(_columnIndexOfCompanyName)) {
        _tmpCompanyName = null
      } else {
        _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
      }
      val _tmpAccountNumber: String?
      if (_stmt.isNull(_columnIndexOfAccountNumber)) {
        _tmpAccountNumber = null
      } else {
        _tmpAccountNumber = _stmt.getText(_columnIndexOfAccountNumber)
      }
      val _tmpVatRegNumber: String?
      if (_stmt.isNull(_columnIndexOfVatRegNumber)) {
        _tmpVatRegNumber = null
      } else {
        _tmpVatRegNumber = _stmt.getText(_columnIndexOfVatRegNumber)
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
      // The six address columns are grouped into one Address, and each part may be null on its
      // own.
      val _tmpAddress = Address(address1=_tmpAddress1, address2=_tmpAddress2, town=_tmpTown, region=_tmpRegion, postcode=_tmpPostcode, country=_tmpCountry)
      val _tmpCustomer = CustomerEntity(id=CustomerId(uuid=_tmpId), accountId=AccountId(uuid=_tmpAccountId),
          familyName=_tmpFamilyName, givenNames=_tmpGivenNames, licenseNumber=_tmpLicenseNumber,
          address=_tmpAddress, phoneNumber=_tmpPhone, email=_tmpEmail, banned=_tmpIsBanned,
          priceListId=_tmpPriceListId, createdAt=_tmpCreatedAt, dateOfBirth=_tmpDateOfBirth,
          licenseExpDate=_tmpLicenseExpDate, companyName=_tmpCompanyName,
          accountNumber=_tmpAccountNumber, taxId=_tmpVatRegNumber)
      val _tmpPictures: MutableList<PictureEntity>
      // getValue throws when the key is absent; the first pass added this row's id as a key before
      // fetchPicturesFor ran.
      _tmpPictures = _collectionPictures.getValue(_stmt.getText(_columnIndexOfId))
      _result = CachedTicketSummary(customer=_tmpCustomer, pictures=_tmpPictures)
    } else {
      // No row matched, so null is returned and no CustomerEntity is built.
      _result = null
    }
    return _result
  } finally {
    // Runs on every exit path, including a failed column lookup or an error thrown while decoding.
    _stmt.close()
  }
}
