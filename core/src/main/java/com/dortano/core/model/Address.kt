/*
 * A serializable postal address; every field is nullable, so any part may be absent.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Address(
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
)
