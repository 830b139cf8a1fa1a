package com.dortano.core.model

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A picture of an entity (a ticket, customer, vehicle, user): [label] names it among the entity's
 * pictures under [entityPath]; [localPath] is its file on this device while it has one.
 */
data class Picture(
    val accountId: AccountId,
    val entityId: Uuid,
    val label: String,
    val entityPath: String,
    val modifiedAt: Instant,
    val localPath: String?,
)
