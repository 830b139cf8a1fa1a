/*
 * Runs a raw SQL query for customer rows and turns each row into a CachedTicketSummary that holds
 * a CustomerEntity and that customer's pictures. The statement is prepared and bound once, then
 * stepped twice. The first pass gathers the distinct customer ids into a map of empty picture
 * lists and hands that map to the DAO's fetchPicturesFor. After a reset, the second pass reads
 * every column and looks up each row's pictures in that same map. Text columns go through the
 * DAO's converters for ids, instants and dates, and the statement is closed in a finally block
 * whether mapping succeeds or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.PictureEntity
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Holds the query to run and the DAO whose converters and picture loader it uses; the query's
 * result set must contain every column named in runQuery.
 */
internal class CustomerRowsQuery(
    private val rawQuery: RoomRawQuery,
    private val customerDao: CustomerDaoImpl,
) {
    @Suppress(
        names = ["UNCHECKED_CAST"],
    )
    /**
     * Returns one summary per result row, in the order the statement yields them, so an empty
     * result gives an empty list; rows that repeat an id give separate summaries that share one
     * picture list object.
     */
    public suspend fun runQuery(connection: SQLiteConnection): List<CachedTicketSummary> {
        val statement = connection.prepare(rawQuery.sql)
        try {
            // Binding must happen before any step, and the same bindings serve both passes over
            // the rows.
            rawQuery.getBindingFunction()(statement)
            // Each lookup throws if the result set lacks that column name, and all of them run
            // before any row is read, so a renamed or missing column in the SQL fails here rather
            // than partway through mapping.
            val idIndex = getColumnIndexOrThrow(statement, "id")
            val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
            val familyNameIndex = getColumnIndexOrThrow(statement, "family_name")
            val givenNamesIndex = getColumnIndexOrThrow(statement, "given_names")
            val licenseNumberIndex = getColumnIndexOrThrow(statement, "license_number")
            val phoneNumberIndex = getColumnIndexOrThrow(statement, "phone_number")
            val emailIndex = getColumnIndexOrThrow(statement, "email")
            val bannedIndex = getColumnIndexOrThrow(statement, "banned")
            val priceListIdIndex = getColumnIndexOrThrow(statement, "price_list_id")
            val createdAtIndex = getColumnIndexOrThrow(statement, "created_at")
            val dateOfBirthIndex = getColumnIndexOrThrow(statement, "date_of_birth")
            val licenseExpDateIndex = getColumnIndexOrThrow(statement, "license_exp_date")
            val companyNameIndex = getColumnIndexOrThrow(statement, "company_name")
            val accountNumberIndex = getColumnIndexOrThrow(statement, "account_number")
            val taxIdIndex = getColumnIndexOrThrow(statement, "tax_id")
            val address1Index = getColumnIndexOrThrow(statement, "address1")
            val address2Index = getColumnIndexOrThrow(statement, "address2")
            val townIndex = getColumnIndexOrThrow(statement, "town")
            val regionIndex = getColumnIndexOrThrow(statement, "region")
            val postcodeIndex = getColumnIndexOrThrow(statement, "postcode")
            val countryIndex = getColumnIndexOrThrow(statement, "country")
            // First pass collects the customer ids so their pictures can be loaded together.
            val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
            while (statement.step()) {
                val _tmpKey: String = statement.getText(idIndex)
                // Only the first row with a given id adds an entry, so a list already in the map
                // is never replaced by a later duplicate row.
                if (!_collectionPictures.containsKey(_tmpKey)) {
                    _collectionPictures.put(_tmpKey, mutableListOf())
                }
            }
            // Rewinds the statement so the second loop starts again at the first row; the bound
            // arguments are kept, so the rows are the ones the first pass saw.
            statement.reset()
            // Called between the two passes with the map keyed by every customer id; the second
            // pass reads picture lists only from this map, so whatever fetchPicturesFor leaves in
            // each list is what the matching summary carries.
            customerDao.fetchPicturesFor(connection, _collectionPictures)
            // Filled in row order by the second pass and returned as is, with no sorting or
            // removal of duplicates.
            val _result: MutableList<CachedTicketSummary> = mutableListOf()
            while (statement.step()) {
                val _item: CachedTicketSummary
                val _tmpCustomer: CustomerEntity
                val _tmpId: CustomerId
                val _tmpIdText: String?
                if (statement.isNull(idIndex)) {
                    _tmpIdText = null
                } else {
                    _tmpIdText = statement.getText(idIndex)
                }
                // A null from the converter throws IllegalStateException, which aborts the whole
                // query rather than skipping the row; the finally block still closes the
                // statement.
                _tmpId =
                    CustomerId(
                        uuid =
                            customerDao.converters.stringToUuid(_tmpIdText)
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."),
                    )
                val _tmpAccountId: AccountId
                val _tmpAccountIdText: String?
                if (statement.isNull(accountIdIndex)) {
                    _tmpAccountIdText = null
                } else {
                    _tmpAccountIdText = statement.getText(accountIdIndex)
                }
                // The account id follows the same rule as the customer id: a null converter result
                // ends the query with IllegalStateException.
                _tmpAccountId =
                    AccountId(
                        uuid =
                            customerDao.converters.stringToUuid(_tmpAccountIdText)
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."),
                    )
                val _tmpFamilyName: String?
                if (statement.isNull(familyNameIndex)) {
                    _tmpFamilyName = null
                } else {
                    _tmpFamilyName = statement.getText(familyNameIndex)
                }
                val _tmpGivenNames: String?
                if (statement.isNull(givenNamesIndex)) {
                    _tmpGivenNames = null
                } else {
                    _tmpGivenNames = statement.getText(givenNamesIndex)
                }
                val _tmpLicenseNumber: String?
                if (statement.isNull(licenseNumberIndex)) {
                    _tmpLicenseNumber = null
                } else {
                    _tmpLicenseNumber = statement.getText(licenseNumberIndex)
                }
                val _tmpPhoneNumber: String?
                if (statement.isNull(phoneNumberIndex)) {
                    _tmpPhoneNumber = null
                } else {
                    _tmpPhoneNumber = statement.getText(phoneNumberIndex)
                }
                val _tmpEmail: String?
                if (statement.isNull(emailIndex)) {
                    _tmpEmail = null
                } else {
                    _tmpEmail = statement.getText(emailIndex)
                }
                val _tmpBanned: Boolean
                val _tmpBannedValue: Int
                // SQLite reads a NULL column as 0, so banned becomes false; any value whose Int is
                // nonzero counts as true, for example 1 or 2 both give true.
                _tmpBannedValue = statement.getLong(bannedIndex).toInt()
                _tmpBanned = _tmpBannedValue != 0
                val _tmpPriceListId: PriceListId?
                if (statement.isNull(priceListIdIndex)) {
                    _tmpPriceListId = null
                } else {
                    val _tmpPriceListIdValue: PriceListId
                    val _tmpPriceListIdText: String?
                    if (statement.isNull(priceListIdIndex)) {
                        _tmpPriceListIdText = null
                    } else {
                        _tmpPriceListIdText = statement.getText(priceListIdIndex)
                    }
                    _tmpPriceListIdValue =
                        PriceListId(
                            uuid =
                                customerDao.converters.stringToUuid(_tmpPriceListIdText)
                                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."),
                        )
                    _tmpPriceListId = _tmpPriceListIdValue
                }
                val _tmpCreatedAt: Instant
                val _tmpCreatedAtText: String?
                if (statement.isNull(createdAtIndex)) {
                    _tmpCreatedAtText = null
                } else {
                    _tmpCreatedAtText = statement.getText(createdAtIndex)
                }
                // createdAt is required, so a null from stringToInstant throws, while the two
                // dates below are nullable and take the converter's result as it comes.
                _tmpCreatedAt =
                    customerDao.converters.stringToInstant(_tmpCreatedAtText)
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpDateOfBirth: LocalDate?
                val _tmpDateOfBirthText: String?
                if (statement.isNull(dateOfBirthIndex)) {
                    _tmpDateOfBirthText = null
                } else {
                    _tmpDateOfBirthText = statement.getText(dateOfBirthIndex)
                }
                // No error path here: a NULL column or a null converter result leaves dateOfBirth
                // null, and licenseExpDate is handled the same way.
                _tmpDateOfBirth = customerDao.converters.stringToLocalDate(_tmpDateOfBirthText)
                val _tmpLicenseExpDate: LocalDate?
                val _tmpLicenseExpDateText: String?
                if (statement.isNull(licenseExpDateIndex)) {
                    _tmpLicenseExpDateText = null
                } else {
                    _tmpLicenseExpDateText = statement.getText(licenseExpDateIndex)
                }
                _tmpLicenseExpDate = customerDao.converters.stringToLocalDate(_tmpLicenseExpDateText)
                val _tmpCompanyName: String?
                if (statement.isNull(companyNameIndex)) {
                    _tmpCompanyName = null
                } else {
                    _tmpCompanyName = statement.getText(companyNameIndex)
                }
                val _tmpAccountNumber: String?
                if (statement.isNull(accountNumberIndex)) {
                    _tmpAccountNumber = null
                } else {
                    _tmpAccountNumber = statement.getText(accountNumberIndex)
                }
                val _tmpTaxId: String?
                if (statement.isNull(taxIdIndex)) {
                    _tmpTaxId = null
                } else {
                    _tmpTaxId = statement.getText(taxIdIndex)
                }
                val _tmpAddress: Address
                val _tmpAddress1: String?
                if (statement.isNull(address1Index)) {
                    _tmpAddress1 = null
                } else {
                    _tmpAddress1 = statement.getText(address1Index)
                }
                val _tmpAddress2: String?
                if (statement.isNull(address2Index)) {
                    _tmpAddress2 = null
                } else {
                    _tmpAddress2 = statement.getText(address2Index)
                }
                val _tmpTown: String?
                if (statement.isNull(townIndex)) {
                    _tmpTown = null
                } else {
                    _tmpTown = statement.getText(townIndex)
                }
                val _tmpRegion: String?
                if (statement.isNull(regionIndex)) {
                    _tmpRegion = null
                } else {
                    _tmpRegion = statement.getText(regionIndex)
                }
                val _tmpPostcode: String?
                if (statement.isNull(postcodeIndex)) {
                    _tmpPostcode = null
                } else {
                    _tmpPostcode = statement.getText(postcodeIndex)
                }
                val _tmpCountry: String?
                if (statement.isNull(countryIndex)) {
                    _tmpCountry = null
                } else {
                    _tmpCountry = statement.getText(countryIndex)
                }
                // The address is built for every row even when all six columns are NULL, so
                // CustomerEntity always gets an Address object, possibly with every field null.
                _tmpAddress =
                    Address(
                        address1 = _tmpAddress1,
                        address2 = _tmpAddress2,
                        town = _tmpTown,
                        region = _tmpRegion,
                        postcode = _tmpPostcode,
                        country = _tmpCountry,
                    )
                // Assembled from the values read above; each entity field maps to one column,
                // except address, which groups six of them.
                _tmpCustomer =
                    CustomerEntity(
                        id = _tmpId,
                        accountId = _tmpAccountId,
                        familyName = _tmpFamilyName,
                        givenNames = _tmpGivenNames,
                        licenseNumber = _tmpLicenseNumber,
                        address = _tmpAddress,
                        phoneNumber = _tmpPhoneNumber,
                        email = _tmpEmail,
                        banned = _tmpBanned,
                        priceListId = _tmpPriceListId,
                        createdAt = _tmpCreatedAt,
                        dateOfBirth = _tmpDateOfBirth,
                        licenseExpDate = _tmpLicenseExpDate,
                        companyName = _tmpCompanyName,
                        accountNumber = _tmpAccountNumber,
                        taxId = _tmpTaxId,
                    )
                _item =
                    CachedTicketSummary(
                        customer = _tmpCustomer,
                        pictures = _collectionPictures.getValue(statement.getText(idIndex)),
                    )
                _result.add(_item)
            }
            return _result
        } finally {
            // Runs on normal return and on any exception from binding, column lookup, conversion
            // or fetchPicturesFor, so the prepared statement is released on every path.
            statement.close()
        }
    }
}
