package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `category` table; a set [deletedAt] marks a deleted category. */
@Serializable
data class CategoryDTO(
    val id: CategoryId,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
    @SerialName("text_color") val textColor: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
