/*
 * A serializable inline Long weight with plus and minus operators and one shared zero constant.
 */
package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Weight(val value: Long) {
    operator fun plus(other: Weight): Weight = Weight(value + other.value)

    operator fun minus(other: Weight): Weight = Weight(value - other.value)

    companion object {
        val ZERO = Weight(0)

        // Returns the shared ZERO instance, as default() and defaultValue() also do.
        fun zero(): Weight = ZERO

        /** The weight a missing one stands for: zero. */
        fun default(): Weight = zero()

        fun defaultValue(): Weight = zero()
    }
}
