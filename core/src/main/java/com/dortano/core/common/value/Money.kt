package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Money(val value: Long) {
    companion object {
        val ZERO = Money(0)
    }
}
