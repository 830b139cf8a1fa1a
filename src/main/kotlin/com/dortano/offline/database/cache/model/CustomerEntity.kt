/*
 * Maps one row of the customer table: an account's customer with optional personal, license,
 * contact, company and tax fields, a flattened address, a banned flag and an optional price list.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import androidx.room3.Embedded
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Address is embedded without a prefix, so its properties become customer columns under their own
 * names; email and banned have no ColumnInfo and keep their property names as column names.
 */
@Entity(tableName = "customer")
data class CustomerEntity(
    @PrimaryKey val id: CustomerId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "family_name") val familyName: String?,
    @ColumnInfo(name = "given_names") val givenNames: String?,
    @ColumnInfo(name = "license_number") val licenseNumber: String?,
    @Embedded val address: Address,
    @ColumnInfo(name = "phone_number") val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    @ColumnInfo(name = "price_list_id") val priceListId: PriceListId?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "date_of_birth") val dateOfBirth: LocalDate?,
    @ColumnInfo(name = "license_exp_date") val licenseExpDate: LocalDate?,
    @ColumnInfo(name = "company_name") val companyName: String?,
    @ColumnInfo(name = "account_number") val accountNumber: String?,
    @ColumnInfo(name = "tax_id") val taxId: String?,
)
