package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's `account` row; [currency] is its ISO 4217 code. */
@Serializable
data class AccountDTO(
    val id: AccountId,
    @SerialName("owner_id") val owner: UserId,
    val name: String,
    @SerialName("phone_number") val phoneNumber: String? = null,
    val email: String? = null,
    val unit: UnitOfMeasure,
    val currency: String,
    val address1: String? = null,
    val address2: String? = null,
    val town: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("rounding_increment") val roundingIncrement: Money? = null,
    @SerialName("signature_message") val signatureMessage: String? = null,
    @SerialName("leads_username") val leadsUsername: String? = null,
    @SerialName("leads_password") val leadsPassword: String? = null,
    @SerialName("leads_store_id") val leadsStoreId: Int? = null,
    @SerialName("leads_auto_submit") val leadsAutoSubmit: Boolean = false,
    @SerialName("cash_drawer_enabled") val cashDrawerEnabled: Boolean = false,
)
