package com.dortano.core.model

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** A picture of an entity (ticket, customer, vehicle, user): [name] is its label. */
data class Picture(
    val accountId: AccountId,
    val id: Uuid,
    val name: String,
    val entityPath: String,
    val modifiedAt: Instant,
    val localPath: String?,
)
