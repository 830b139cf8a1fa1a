/*
 * An amount held as one Long, with add, subtract and compare. It keeps no currency or decimal
 * scale of its own.
 */
package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Money(val value: Long) {
    operator fun plus(other: Money): Money = Money(value + other.value)

    operator fun minus(other: Money): Money = Money(value - other.value)

    operator fun compareTo(other: Money): Int = value.compareTo(other.value)

    companion object {
        val ZERO = Money(0)
    }
}
