package com.dortano.core.model

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** A picture of an entity (a package, a ticket...): where it is kept and, once fetched, the local file. */
data class Picture(
    val accountId: AccountId,
    val id: Uuid,
    val name: String,
    val entityPath: String,
    val modifiedAt: Instant,
    val localPath: String?,
)
