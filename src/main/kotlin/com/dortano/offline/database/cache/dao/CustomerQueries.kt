/*
 * Runs a caller-supplied SQL query on an SQLite connection and turns each row into a
 * CachedTicketSummary that pairs a CustomerEntity with a list of PictureEntity. The statement is
 * stepped twice. The first pass gathers the distinct id values into a map of empty lists, and that
 * map goes to fetchPicturesFor on the same connection. After a reset, the second pass decodes
 * every column and attaches the list stored under the row's id. The receiver's converters turn
 * text columns into ids, instants and dates, and the statement is closed on every exit.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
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
 * The sql must have two placeholders, bound in order: 1 to the account id and 2 to licenseLike.
 * Its result must include every column looked up below. The result has one summary per row, in the
 * order the query returns the rows.
 */
internal suspend fun CustomerDaoImpl.queryCustomers(connection: SQLiteConnection, sql: String, accountId: Uuid, licenseLike: String): List<CachedTicketSummary> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // The account id is wrapped as an AccountId and converted to text; if the converter yields
        // null, parameter 1 is bound as NULL rather than left unbound.
        val _tmp: String? = this@queryCustomers.converters.modelIdToString(AccountId(uuid = accountId))
        if (_tmp == null) {
            _stmt.bindNull(1)
        } else {
            _stmt.bindText(1, _tmp)
        }
        // licenseLike is bound as given; no escaping or wrapping happens here.
        _stmt.bindText(2, licenseLike)
        // Each lookup throws if the result has no column by that name, so a query that omits any
        // of these twenty-one columns fails before any row is read.
        val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfFamilyName = getColumnIndexOrThrow(_stmt, "family_name")
        val _columnIndexOfGivenNames = getColumnIndexOrThrow(_stmt, "given_names")
        val _columnIndexOfLicenseNumber = getColumnIndexOrThrow(_stmt, "license_number")
        val _columnIndexOfPhoneNumber = getColumnIndexOrThrow(_stmt, "phone_number")
        val _columnIndexOfEmail = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfBanned = getColumnIndexOrThrow(_stmt, "banned")
        val _columnIndexOfPriceListId = getColumnIndexOrThrow(_stmt, "price_list_id")
        val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDateOfBirth = getColumnIndexOrThrow(_stmt, "date_of_birth")
        val _columnIndexOfLicenseExpDate = getColumnIndexOrThrow(_stmt, "license_exp_date")
        val _columnIndexOfCompanyName = getColumnIndexOrThrow(_stmt, "company_name")
        val _columnIndexOfAccountNumber = getColumnIndexOrThrow(_stmt, "account_number")
        val _columnIndexOfTaxId = getColumnIndexOrThrow(_stmt, "tax_id")
        val _columnIndexOfAddress1 = getColumnIndexOrThrow(_stmt, "address1")
        val _columnIndexOfAddress2 = getColumnIndexOrThrow(_stmt, "address2")
        val _columnIndexOfTown = getColumnIndexOrThrow(_stmt, "town")
        val _columnIndexOfRegion = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfPostcode = getColumnIndexOrThrow(_stmt, "postcode")
        val _columnIndexOfCountry = getColumnIndexOrThrow(_stmt, "country")
        // First pass collects the customer ids so the related rows can be loaded in one go.
        val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = LinkedHashMap<String, MutableList<PictureEntity>>()
        while (_stmt.step()) {
            val _key: String
            // id is read here without a null check; a repeated id keeps a single entry, and the
            // LinkedHashMap keeps ids in the order they first appear.
            _key = _stmt.getText(_columnIndexOfId)
            if (!_collectionPictures.containsKey(_key)) {
                _collectionPictures.put(_key, mutableListOf<PictureEntity>())
            }
        }
        // Rewinds the statement so the second loop runs the query again from the first row; SQLite
        // keeps bound parameters across a reset, so nothing is rebound.
        _stmt.reset()
        // The map's list objects are the same ones attached to the summaries below, so whatever
        // fetchPicturesFor puts into them is what each summary carries.
        this@queryCustomers.fetchPicturesFor(connection, _collectionPictures)
        val _result: MutableList<CachedTicketSummary> = mutableListOf<CachedTicketSummary>()
        while (_stmt.step()) {
            val _item: CachedTicketSummary
            val _tmpId: Uuid
            val _tmp_1: String?
            if (_stmt.isNull(_columnIndexOfId)) {
                _tmp_1 = null
            } else {
                _tmp_1 = _stmt.getText(_columnIndexOfId)
            }
            // A NULL id, or text for which the converter returns null, aborts the whole query with
            // an IllegalStateException from error().
            _tmpId = this@queryCustomers.converters.stringToUuid(_tmp_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            val _tmpAccountId: AccountId
            val _tmpAccountId_1: Uuid
            val _tmp_2: String?
            if (_stmt.isNull(_columnIndexOfAccountId)) {
                _tmp_2 = null
            } else {
                _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
            }
            // account_id is mandatory in the same way as id.
            _tmpAccountId_1 = this@queryCustomers.converters.stringToUuid(_tmp_2) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            _tmpAccountId = AccountId(uuid = _tmpAccountId_1)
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
            val _tmpBanned: Boolean
            val _tmp_3: Int
            // Any nonzero integer counts as banned, so 1 and 2 both give true; SQLite reads a NULL
            // column as 0, so NULL means not banned.
            _tmp_3 = _stmt.getLong(_columnIndexOfBanned).toInt()
            _tmpBanned = _tmp_3 != 0
            val _tmpPriceListId: PriceListId?
            if (_stmt.isNull(_columnIndexOfPriceListId)) {
                _tmpPriceListId = null
            } else {
                val _tmp_5: Uuid
                val _tmp_6: String?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _tmp_6 = null
                } else {
                    _tmp_6 = _stmt.getText(_columnIndexOfPriceListId)
                }
                _tmp_5 = this@queryCustomers.converters.stringToUuid(_tmp_6) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpPriceListId = PriceListId(uuid = _tmp_5)
            }
            val _tmpCreatedAt: Instant
            val _tmp_7: String?
            if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                _tmp_7 = null
            } else {
                _tmp_7 = _stmt.getText(_columnIndexOfCreatedAt)
            }
            // created_at is required: NULL or text the converter rejects aborts the query.
            _tmpCreatedAt = this@queryCustomers.converters.stringToInstant(_tmp_7) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            val _tmpDateOfBirth: LocalDate?
            val _tmp_8: String?
            if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
                _tmp_8 = null
            } else {
                _tmp_8 = _stmt.getText(_columnIndexOfDateOfBirth)
            }
            // Dates are optional: a NULL column or a null converter result leaves the field null
            // without raising an error.
            _tmpDateOfBirth = this@queryCustomers.converters.stringToLocalDate(_tmp_8)
            val _tmpLicenseExpiryDate: LocalDate?
            val _tmp_9: String?
            if (_stmt.isNull(_columnIndexOfLicenseExpDate)) {
                _tmp_9 = null
            } else {
                _tmp_9 = _stmt.getText(_columnIndexOfLicenseExpDate)
            }
            _tmpLicenseExpiryDate = this@queryCustomers.converters.stringToLocalDate(_tmp_9)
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
            val _tmpAddress: Address
            // The address is always a non-null Address, even when all six columns are NULL and
            // every field inside it is null.
            _tmpAddress = Address(address1 = _tmpAddress1, address2 = _tmpAddress2, town = _tmpTown, region = _tmpRegion, postcode = _tmpPostcode, country = _tmpCountry)
            val _tmpCustomer: CustomerEntity
            _tmpCustomer = CustomerEntity(id = CustomerId(uuid = _tmpId), accountId = _tmpAccountId, familyName = _tmpFamilyName, givenNames = _tmpGivenNames, licenseNumber = _tmpLicenseNumber, address = _tmpAddress, phoneNumber = _tmpPhoneNumber, email = _tmpEmail, banned = _tmpBanned, priceListId = _tmpPriceListId, createdAt = _tmpCreatedAt, dateOfBirth = _tmpDateOfBirth, licenseExpDate = _tmpLicenseExpiryDate, companyName = _tmpCompanyName, accountNumber = _tmpAccountNumber, taxId = _tmpTaxId)
            val _key_1: String
            // The id is read again as the map key. The first pass added it, so getValue finds it
            // whenever the rerun yields the same rows; otherwise getValue throws
            // NoSuchElementException.
            _key_1 = _stmt.getText(_columnIndexOfId)
            val _tmpPictures: MutableList<PictureEntity>
            val _tmp_10: MutableList<PictureEntity>
            _tmp_10 = _collectionPictures.getValue(_key_1)
            _tmpPictures = _tmp_10
            // Rows that share an id receive the same list object, so a change to one summary's
            // pictures shows up in the other.
            _item = CachedTicketSummary(customer = _tmpCustomer, pictures = _tmpPictures)
            _result.add(_item)
        }
        return _result
    } finally {
        // Closes the statement on normal return and on any exception, including those thrown by
        // error() or getValue.
        _stmt.close()
    }
}
