package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `picture` table: one stored file of an entity; [key] is its storage key. */
@Serializable
data class PictureDTO(
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("entity_id") val entityId: Uuid,
    val filename: String,
    @SerialName("entity_path") val entityPath: String,
    val key: String? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
