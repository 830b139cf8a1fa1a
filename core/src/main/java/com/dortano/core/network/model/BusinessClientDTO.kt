package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `buyer` table. */
@Serializable
data class BuyerDTO(
    val id: BuyerId,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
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
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** A row of the server's `carrier` table. */
@Serializable
data class CarrierDTO(
    val id: CarrierId,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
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
    @SerialName("modified_at") val modifiedAt: Instant,
)
