package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `customer` table; a set [deletedAt] marks a deleted customer. */
@Serializable
data class CustomerDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("given_names") val givenNames: String? = null,
    @SerialName("date_of_birth") val dateOfBirth: LocalDate? = null,
    @SerialName("license_number") val licenseNumber: String? = null,
    @SerialName("license_exp_date") val licenseExpDate: LocalDate? = null,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("account_number") val accountNumber: String? = null,
    @SerialName("tax_id") val taxId: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val town: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    val email: String? = null,
    val banned: Boolean = false,
    @SerialName("price_list_id") val priceListId: PriceListId? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
