package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Percentage(val value: Long)
