/*
 * Runs a prepared customer search for one account and turns each result row into a
 * CachedTicketSummary holding a CustomerEntity and its pictures. The query is bound with the
 * account id and three optional patterns, then its result is stepped through twice. The first pass
 * collects every distinct customer id as a key of a map, and that map is handed to
 * dao.fetchPicturesFor on the same connection. After that the statement is reset, and the second
 * pass decodes each row and takes its picture list from the map by id. The statement is closed in
 * a finally block, so it is released on success and on failure.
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
 * Holds one search call. The query text must expose seven placeholders and the customer columns
 * read below. The dao supplies the type converters and the picture loader, and any of the three
 * patterns may be null, in which case it is bound as SQL NULL.
 */
internal class FindMatchingRead(
    private val query: String,
    private val dao: CustomerDaoImpl,
    private val accountId: Uuid,
    private val firstPattern: String?,
    private val secondPattern: String?,
    private val thirdPattern: String?,
) {
    /**
     * Returns one summary per result row, in the order the query yields them. If there are no
     * rows, the list is empty, but fetchPicturesFor is still called with an empty map.
     */
    suspend fun invokeWith(connection: SQLiteConnection): List<CachedTicketSummary> {
        val statement     = connection.prepare(query)
        try {
            // The account id is wrapped in AccountId and turned into text by the shared converter.
            // If the converter gives null, parameter 1 is bound as NULL rather than as text.
            val converted = dao.converters.modelIdToString(AccountId(accountId))
            if (converted == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, converted)
            }
            // The placeholder positions are fixed: the first pattern goes to 2 and 4, the second
            // to 3 and 5, and the third to 6 and 7. If the query's placeholders are reordered,
            // these indexes must change with them.
            if (firstPattern == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, firstPattern)
            }
            if (secondPattern == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, secondPattern)
            }
            if (firstPattern == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, firstPattern)
            }
            if (secondPattern == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, secondPattern)
            }
            if (thirdPattern == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, thirdPattern)
            }
            if (thirdPattern == null) {
                statement.bindNull(7)
            } else {
                statement.bindText(7, thirdPattern)
            }
            // Each index is looked up by column name before any row is read. If the query is
            // edited so that a column is dropped or renamed, the call throws here instead of
            // reading the wrong data later.
            val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
            val _columnIndexOfAccountId = getColumnIndexOrThrow(statement, "account_id")
            val _columnIndexOfFamilyName = getColumnIndexOrThrow(statement, "family_name")
            val _columnIndexOfGivenNames = getColumnIndexOrThrow(statement, "given_names")
            val _columnIndexOfLicenseNumber = getColumnIndexOrThrow(statement, "license_number")
            val _columnIndexOfPhoneNumber = getColumnIndexOrThrow(statement, "phone_number")
            val _columnIndexOfEmail = getColumnIndexOrThrow(statement, "email")
            val _columnIndexOfBanned = getColumnIndexOrThrow(statement, "banned")
            val _columnIndexOfPriceListId = getColumnIndexOrThrow(statement, "price_list_id")
            val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "created_at")
            val _columnIndexOfDateOfBirth = getColumnIndexOrThrow(statement, "date_of_birth")
            val _columnIndexOfLicenseExpDate = getColumnIndexOrThrow(statement, "license_exp_date")
            val _columnIndexOfCompanyName = getColumnIndexOrThrow(statement, "company_name")
            val _columnIndexOfAccountNumber = getColumnIndexOrThrow(statement, "account_number")
            val _columnIndexOfTaxId = getColumnIndexOrThrow(statement, "tax_id")
            val _columnIndexOfAddress1 = getColumnIndexOrThrow(statement, "address1")
            val _columnIndexOfAddress2 = getColumnIndexOrThrow(statement, "address2")
            val _columnIndexOfTown = getColumnIndexOrThrow(statement, "town")
            val _columnIndexOfRegion = getColumnIndexOrThrow(statement, "region")
            val _columnIndexOfPostcode = getColumnIndexOrThrow(statement, "postcode")
            val _columnIndexOfCountry = getColumnIndexOrThrow(statement, "country")
            // First pass: collect the customer ids so their pictures can be loaded in one go
            val _collectionPictures =
                mutableMapOf<String, MutableList<PictureEntity>>()
            // A customer id that appears in several rows gets only one key, so the map holds one
            // shared list per customer.
            while (statement.step()) {
                val _key = statement.getText(_columnIndexOfId)
                if (!_collectionPictures.containsKey(_key)) {
                    _collectionPictures.put(_key, mutableListOf())
                }
            }
            // Reset rewinds the statement so the next loop steps through the result again from the
            // first row. The parameters bound above stay in place, so both passes see the same
            // rows.
            statement.reset()
            dao.fetchPicturesFor(connection, _collectionPictures)

            val _result = mutableListOf<CachedTicketSummary>()
            // Second pass: each row is decoded field by field. A missing or unparsable value in a
            // required column throws from error(), which aborts the whole list rather than
            // skipping the row.
            while (statement.step()) {
                val _tmpId: Uuid
                val _tmpIdText: String?
                if (statement.isNull(_columnIndexOfId)) {
                    _tmpIdText = null
                } else {
                    _tmpIdText = statement.getText(_columnIndexOfId)
                }
                // The id column is required. If it is NULL, or the converter cannot turn its text
                // into a Uuid, the call fails with IllegalStateException.
                _tmpId = dao.converters.stringToUuid(_tmpIdText) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val _tmpAccountId: AccountId
                val _tmpAccountIdText: String?
                if (statement.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountIdText = null
                } else {
                    _tmpAccountIdText = statement.getText(_columnIndexOfAccountId)
                }
                // The account id is decoded the same way as the id and then wrapped in AccountId,
                // and a null result from the converter is treated as an error.
                val _tmpAccountId_1: Uuid? = dao.converters.stringToUuid(_tmpAccountIdText)
                if (_tmpAccountId_1 == null) {
                    error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                } else {
                    _tmpAccountId = AccountId(_tmpAccountId_1)
                }
                val _tmpFamilyName: String?
                if (statement.isNull(_columnIndexOfFamilyName)) {
                    _tmpFamilyName = null
                } else {
                    _tmpFamilyName = statement.getText(_columnIndexOfFamilyName)
                }
                val _tmpGivenNames: String?
                if (statement.isNull(_columnIndexOfGivenNames)) {
                    _tmpGivenNames = null
                } else {
                    _tmpGivenNames = statement.getText(_columnIndexOfGivenNames)
                }
                val _tmpLicenseNumber: String?
                if (statement.isNull(_columnIndexOfLicenseNumber)) {
                    _tmpLicenseNumber = null
                } else {
                    _tmpLicenseNumber = statement.getText(_columnIndexOfLicenseNumber)
                }
                val _tmpPhoneNumber: String?
                if (statement.isNull(_columnIndexOfPhoneNumber)) {
                    _tmpPhoneNumber = null
                } else {
                    _tmpPhoneNumber = statement.getText(_columnIndexOfPhoneNumber)
                }
                val _tmpEmail: String?
                if (statement.isNull(_columnIndexOfEmail)) {
                    _tmpEmail = null
                } else {
                    _tmpEmail = statement.getText(_columnIndexOfEmail)
                }
                val _tmpBanned: Boolean
                // banned is stored as an integer, and any non-zero value means true. For example,
                // 1 or 2 give true and 0 gives false. In SQLite, a NULL column reads as 0, so NULL
                // also gives false.
                _tmpBanned = statement.getLong(_columnIndexOfBanned).toInt() != 0
                // The price list is optional: a NULL column gives a null PriceListId. If the
                // column is not NULL but its text does not convert to a Uuid, the call fails
                // instead of falling back to null.
                val _tmpPriceListId: PriceListId?
                if (statement.isNull(_columnIndexOfPriceListId)) {
                    _tmpPriceListId = null
                } else {
                    val _tmpPriceListId_1: String?
                    if (statement.isNull(_columnIndexOfPriceListId)) {
                        _tmpPriceListId_1 = null
                    } else {
                        _tmpPriceListId_1 = statement.getText(_columnIndexOfPriceListId)
                    }
                    _tmpPriceListId = PriceListId(dao.converters.stringToUuid(_tmpPriceListId_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                }
                val _tmpCreatedAt: Instant
                val _tmpCreatedAtText: String?
                if (statement.isNull(_columnIndexOfCreatedAt)) {
                    _tmpCreatedAtText = null
                } else {
                    _tmpCreatedAtText = statement.getText(_columnIndexOfCreatedAt)
                }
                // created_at is required. If its text is NULL or the converter rejects it, the
                // read fails.
                _tmpCreatedAt = dao.converters.stringToInstant(_tmpCreatedAtText) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpDateOfBirth: LocalDate?
                val _tmpDateOfBirthText: String?
                if (statement.isNull(_columnIndexOfDateOfBirth)) {
                    _tmpDateOfBirthText = null
                } else {
                    _tmpDateOfBirthText = statement.getText(_columnIndexOfDateOfBirth)
                }
                // Date of birth is optional. NULL text is passed straight to the converter, whose
                // result, null or not, is stored as is.
                _tmpDateOfBirth = dao.converters.stringToLocalDate(_tmpDateOfBirthText)
                val _tmpLicenseExpDate: LocalDate?
                val _tmpLicenseExpDateText: String?
                if (statement.isNull(_columnIndexOfLicenseExpDate)) {
                    _tmpLicenseExpDateText = null
                } else {
                    _tmpLicenseExpDateText = statement.getText(_columnIndexOfLicenseExpDate)
                }
                // The licence expiry date follows the same optional path as the date of birth.
                _tmpLicenseExpDate = dao.converters.stringToLocalDate(_tmpLicenseExpDateText)
                val _tmpCompanyName: String?
                if (statement.isNull(_columnIndexOfCompanyName)) {
                    _tmpCompanyName = null
                } else {
                    _tmpCompanyName = statement.getText(_columnIndexOfCompanyName)
                }
                val _tmpAccountNumber: String?
                if (statement.isNull(_columnIndexOfAccountNumber)) {
                    _tmpAccountNumber = null
                } else {
                    _tmpAccountNumber = statement.getText(_columnIndexOfAccountNumber)
                }
                val _tmpTaxId: String?
                if (statement.isNull(_columnIndexOfTaxId)) {
                    _tmpTaxId = null
                } else {
                    _tmpTaxId = statement.getText(_columnIndexOfTaxId)
                }
                val _tmpAddress1: String?
                if (statement.isNull(_columnIndexOfAddress1)) {
                    _tmpAddress1 = null
                } else {
                    _tmpAddress1 = statement.getText(_columnIndexOfAddress1)
                }
                val _tmpAddress2: String?
                if (statement.isNull(_columnIndexOfAddress2)) {
                    _tmpAddress2 = null
                } else {
                    _tmpAddress2 = statement.getText(_columnIndexOfAddress2)
                }
                val _tmpTown: String?
                if (statement.isNull(_columnIndexOfTown)) {
                    _tmpTown = null
                } else {
                    _tmpTown = statement.getText(_columnIndexOfTown)
                }
                val _tmpRegion: String?
                if (statement.isNull(_columnIndexOfRegion)) {
                    _tmpRegion = null
                } else {
                    _tmpRegion = statement.getText(_columnIndexOfRegion)
                }
                val _tmpPostcode: String?
                if (statement.isNull(_columnIndexOfPostcode)) {
                    _tmpPostcode = null
                } else {
                    _tmpPostcode = statement.getText(_columnIndexOfPostcode)
                }
                val _tmpCountry: String?
                if (statement.isNull(_columnIndexOfCountry)) {
                    _tmpCountry = null
                } else {
                    _tmpCountry = statement.getText(_columnIndexOfCountry)
                }
                // The six address columns are always combined into one Address, even when all of
                // them are NULL. As a result, every customer gets a non-null Address object whose
                // fields may all be null.
                val _tmpAddress: Address = Address(
                    address1 = _tmpAddress1,
                    address2 = _tmpAddress2,
                    town = _tmpTown,
                    region = _tmpRegion,
                    postcode = _tmpPostcode,
                    country = _tmpCountry,
                )
                // The decoded Uuid is wrapped in CustomerId here, while the account id was already
                // wrapped above.
                val _tmp: CustomerEntity =
                    CustomerEntity(id = CustomerId(_tmpId),accountId =
                        _tmpAccountId,familyName = _tmpFamilyName,givenNames =
                        _tmpGivenNames,licenseNumber = _tmpLicenseNumber,address =
                        _tmpAddress,phoneNumber = _tmpPhoneNumber,email = _tmpEmail,banned
                        = _tmpBanned,priceListId = _tmpPriceListId,createdAt =
                        _tmpCreatedAt,dateOfBirth = _tmpDateOfBirth,licenseExpDate =
                        _tmpLicenseExpDate,companyName = _tmpCompanyName,accountNumber =
                        _tmpAccountNumber,taxId = _tmpTaxId)
                val _item: CachedTicketSummary
                val _tmpPictures: List<PictureEntity>
                // The picture key is read as the raw id text, exactly as in the first pass, not
                // from the decoded Uuid. Keys from the two passes therefore match even if
                // converting the id would change its text.
                val _pkTmp: String = statement.getText(_columnIndexOfId)
                // getValue throws if the key is absent. Every id seen in the first pass was given
                // an entry, so the lookup succeeds as long as the reset pass returns the same ids.
                // Two rows for the same customer share the same list instance.
                _tmpPictures = _collectionPictures.getValue(_pkTmp)
                _item = CachedTicketSummary(customer = _tmp,pictures = _tmpPictures)
                _result.add(_item)
            }
            // The list is returned before the finally block runs, so the statement is closed only
            // after the result is fully built.
            return _result
        } finally {
            // Closing happens on every exit path, including the error() throws inside the loops
            // and any exception from fetchPicturesFor.
            statement.close()
        }
    }
}
