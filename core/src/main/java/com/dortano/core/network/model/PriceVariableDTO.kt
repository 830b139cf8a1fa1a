package com.dortano.core.network.model

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceVariableId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `price_variable` table. */
@Serializable
data class PriceVariableDTO(
    val id: PriceVariableId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("variable_name") val name: String,
    @SerialName("current_value") val value: PriceVariableValue,
    val description: String = "",
    @SerialName("effective_date") val effectiveDate: Instant,
    val deleted: Boolean = false,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
