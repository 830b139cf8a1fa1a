package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Weight(val value: Long) {
    operator fun plus(other: Weight): Weight = Weight(value + other.value)

    operator fun minus(other: Weight): Weight = Weight(value - other.value)

    companion object {
        fun zero(): Weight = Weight(0)

        /** The weight a missing one stands for: zero. */
        fun default(): Weight = zero()

        fun defaultValue(): Weight = zero()
    }
}
