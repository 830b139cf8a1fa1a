package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `location` table; a set [deletedAt] marks a deleted location. */
@Serializable
data class LocationDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
    val address1: String? = null,
    val address2: String? = null,
    val town: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    val email: String? = null,
    @SerialName("default_price_list_id") val defaultPriceListId: PriceListId? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
