/*
 * An inline wrapper giving a Long price its own serializable type.
 */
package com.dortano.core.common.value

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Price(val value: Long)
