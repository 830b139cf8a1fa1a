package com.dortano.core.model

/** A user of the account, with their roles and signature picture. */
data class User(
    val id: UserId,
    val email: String,
    val name: String,
    val weighmasterLicense: String?,
    val signature: Picture?,
    val isOwner: Boolean,
    val roleIds: Set<UserRole>,
)
