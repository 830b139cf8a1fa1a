package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `price_list` table; a set [deletedAt] marks a deleted price list. */
@Serializable
data class PriceListDTO(
    val id: PriceListId,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
