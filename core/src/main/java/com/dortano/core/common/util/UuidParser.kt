package com.dortano.core.common.util

import kotlin.uuid.Uuid

/**
 * toUuid goes through here, so both throw alike on malformed text.
 */
object UuidParser {
    /** Parses a uuid in its text form; throws IllegalArgumentException when malformed. */
    fun parse(value: String): Uuid = Uuid.parse(value)
}

/** The uuid this text holds, or null when it holds none. */
fun String.toUuidOrNull(): Uuid? = Uuid.parseOrNull(this)
