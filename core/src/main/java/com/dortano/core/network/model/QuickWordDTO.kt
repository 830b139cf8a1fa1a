package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `quick_word` table. */
@Serializable
data class QuickWordDTO(
    val id: QuickWordId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("location_id") val locationId: LocationId,
    val rank: String,
    val value: String,
    @SerialName("text_color") val textColor: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
)
