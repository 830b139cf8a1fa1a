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

/**
 * The server table that a queued change of this [type] writes, whose feed must wait until the
 * change is sent; null when it writes none.
 */
fun tableNameFor(type: String): String? = changeTables[type]

private val changeTables: Map<String, String> = mapOf()
