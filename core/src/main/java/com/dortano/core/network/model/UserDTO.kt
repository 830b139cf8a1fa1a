package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `user` table with its `user_role` rows embedded. */
@Serializable
data class UserDTO(
    val id: UserId,
    @SerialName("account_id") val accountId: AccountId,
    val email: String,
    val name: String,
    @SerialName("weighmaster_license") val weighmasterLicense: String? = null,
    @SerialName("user_role") val roles: List<UserRoleDTO> = emptyList(),
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** One role of a user; a set [deletedAt] marks a role taken away. */
@Serializable
data class UserRoleDTO(
    @SerialName("user_id") val userId: UserId? = null,
    @SerialName("role_id") val roleId: String,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
)
