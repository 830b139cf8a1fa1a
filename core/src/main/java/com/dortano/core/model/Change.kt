package com.dortano.core.model

import kotlinx.serialization.Serializable

/**
 * A local edit waiting in the queue to be sent to the server, stored as JSON.
 */
@Serializable
sealed class Change {
    /** A queued row whose JSON no longer decodes; kept as it was stored. */
    @Serializable
    data class Raw(val raw: String) : Change()
}
