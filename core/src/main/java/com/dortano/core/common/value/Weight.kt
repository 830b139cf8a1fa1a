package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Weight(val value: Long) {
    companion object {
        val ZERO = Weight(0)
    }
}
