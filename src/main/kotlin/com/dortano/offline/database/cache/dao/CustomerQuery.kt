/*
 * Runs one prepared SQL statement for a single customer id and turns the first result row, plus
 * that customer's pictures, into a CachedTicketSummary. CustomerQuery keeps the SQL text, the DAO
 * that supplies value converters and picture loading, and the id to bind. query binds the id and
 * resolves every column index. It then steps through all rows once to collect id keys and rewinds
 * the statement. Next it lets dao.fetchPicturesFor work on the keyed map, and finally steps again
 * to build the entity. That order matters because the second pass looks up the map with getValue,
 * which needs the keys from the first pass.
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
 * The sql must take the customer id as its first parameter and return every column read in query,
 * because getColumnIndexOrThrow throws when a name is absent from the result.
 */
internal class CustomerQuery(
    private val sql: String,
    private val dao: CustomerDaoImpl,
    private val customerId: Uuid,
) {

    /**
     * Returns null when the statement yields no rows; when it yields several, only the first
     * becomes the result.
     */
    suspend fun query(connection: SQLiteConnection): CachedTicketSummary? {
        // The statement is closed in the finally block, so it is released on both the normal
        // return and any thrown error.
        val _stmt = connection.prepare(sql)
        try {
            // The customer id goes through the same converter used for stored ids, so the bound
            // text has the form the column holds; a null conversion is bound as SQL NULL.
            val _tmpCustomerId: String? = dao.converters.modelIdToString(CustomerId(customerId))
            if (_tmpCustomerId == null) {
                _stmt.bindNull(1)
            } else {
                _stmt.bindText(1, _tmpCustomerId)
            }
            // All indexes are resolved once before stepping and reused on both passes, so a
            // renamed or missing column fails here, before any row is read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
            val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "family_name")
            val _columnIndexOfGivenNames: Int = getColumnIndexOrThrow(_stmt, "given_names")
            val _columnIndexOfLicenseNumber: Int = getColumnIndexOrThrow(_stmt, "license_number")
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
            val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
            val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
            val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
            val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
            val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
            val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
            // First pass collects the customer ids so the related rows can be loaded in one go
            val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> =
                mutableMapOf<String, MutableList<PictureEntity>>()
            // Each distinct id becomes a key with an empty list; containsKey keeps a repeated id
            // from replacing the list already created for it.
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_columnIndexOfId)
                if (!_collectionPictures.containsKey(_tmpKey)) {
                    _collectionPictures[_tmpKey] = ArrayList()
                }
            }
            // reset rewinds the statement to before the first row while keeping the bound
            // parameter; without it the next step would return false and the method would always
            // return null.
            _stmt.reset()
            // The map is passed with its key set complete, and the lists it holds are the same
            // objects later put into the result, so whatever this call places in them is what the
            // caller receives.
            dao.fetchPicturesFor(connection, _collectionPictures)
            val _result: CachedTicketSummary?
            if (_stmt.step()) {
                val _tmpId: CustomerId
                val _tmpId_1: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmpId_1 = null
                } else {
                    _tmpId_1 = _stmt.getText(_columnIndexOfId)
                }
                // If the converter gives null, for example for a NULL id column, error throws
                // IllegalStateException instead of building a customer with no id.
                val _tmp: Uuid? = dao.converters.stringToUuid(_tmpId_1)
                if (_tmp == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpId = CustomerId(_tmp)
                }
                val _tmpAccountId: AccountId
                val _tmpAccountId_1: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountId_1 = null
                } else {
                    _tmpAccountId_1 = _stmt.getText(_columnIndexOfAccountId)
                }
                // account_id follows the same rule as id: a null conversion aborts the whole query
                // with an exception.
                val _tmp_1: Uuid? = dao.converters.stringToUuid(_tmpAccountId_1)
                if (_tmp_1 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpAccountId = AccountId(_tmp_1)
                }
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
                // The flag is stored as an integer, and any non-zero value counts as banned, so 1
                // or 2 give true and 0 gives false.
                _tmpBanned = _stmt.getLong(_columnIndexOfBanned).toInt() != 0
                val _tmpPriceListId: PriceListId?
                if (_stmt.isNull(_columnIndexOfPriceListId)) {
                    _tmpPriceListId = null
                } else {
                    val _tmpPriceListId_1: PriceListId
                    val _tmpPriceListId_2: String?
                    if (_stmt.isNull(_columnIndexOfPriceListId)) {
                        _tmpPriceListId_2 = null
                    } else {
                        _tmpPriceListId_2 = _stmt.getText(_columnIndexOfPriceListId)
                    }
                    val _tmp_2: Uuid? = dao.converters.stringToUuid(_tmpPriceListId_2)
                    if (_tmp_2 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpPriceListId_1 = PriceListId(_tmp_2)
                    }
                    _tmpPriceListId = _tmpPriceListId_1
                }
                val _tmpCreatedAt: Instant
                val _tmpCreatedAt_1: String?
                if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                    _tmpCreatedAt_1 = null
                } else {
                    _tmpCreatedAt_1 = _stmt.getText(_columnIndexOfCreatedAt)
                }
                // created_at is required, so a null conversion throws here, unlike the two date
                // columns that follow.
                val _tmp_3: Instant? = dao.converters.stringToInstant(_tmpCreatedAt_1)
                if (_tmp_3 == null) {
                    error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                } else {
                    _tmpCreatedAt = _tmp_3
                }
                val _tmpDateOfBirth: LocalDate?
                val _tmpDateOfBirth_1: String?
                if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
                    _tmpDateOfBirth_1 = null
                } else {
                    _tmpDateOfBirth_1 = _stmt.getText(_columnIndexOfDateOfBirth)
                }
                // Both dates are optional: the converter's result is kept as-is, so a NULL column
                // stays null in the entity.
                _tmpDateOfBirth = dao.converters.stringToLocalDate(_tmpDateOfBirth_1)
                val _tmpLicenseExpDate: LocalDate?
                val _tmpLicenseExpDate_1: String?
                if (_stmt.isNull(_columnIndexOfLicenseExpDate)) {
                    _tmpLicenseExpDate_1 = null
                } else {
                    _tmpLicenseExpDate_1 = _stmt.getText(_columnIndexOfLicenseExpDate)
                }
                _tmpLicenseExpDate = dao.converters.stringToLocalDate(_tmpLicenseExpDate_1)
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
                // The six separate address columns are folded into one Address value, so the
                // entity never holds them as loose fields.
                val _tmpAddress: Address =
                    Address(_tmpAddress1, _tmpAddress2, _tmpTown, _tmpRegion, _tmpPostcode, _tmpCountry)
                val _tmpCustomer: CustomerEntity =
                    CustomerEntity(_tmpId, _tmpAccountId, _tmpFamilyName, _tmpGivenNames, _tmpLicenseNumber, _tmpAddress, _tmpPhoneNumber, _tmpEmail, _tmpBanned, _tmpPriceListId, _tmpCreatedAt, _tmpDateOfBirth, _tmpLicenseExpDate, _tmpCompanyName, _tmpAccountNumber, _tmpTaxId)
                // The key is read from the same column and with the same getText call as in the
                // first pass, so it matches an entry created there. getValue would throw
                // NoSuchElementException if no entry matched.
                val _tmpPicturesKey: String = _stmt.getText(_columnIndexOfId)
                val _tmpPicturesCollection: MutableList<PictureEntity> =
                    _collectionPictures.getValue(_tmpPicturesKey)
                // The pictures list holds whatever fetchPicturesFor added for this id, and stays
                // empty if it added nothing.
                _result = CachedTicketSummary(customer = _tmpCustomer, pictures = _tmpPicturesCollection)
            } else {
                _result = null
            }
            // Assigned on exactly one branch above, the result is either the built summary or null
            // for an empty result set.
            return _result
        } finally {
            _stmt.close()
        }
    }
}
