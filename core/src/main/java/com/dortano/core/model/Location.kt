package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlinx.serialization.Serializable

/** One of the account's sites. */
data class Location(
    val id: LocationId,
    val name: String,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val defaultPriceListId: PriceListId?,
)

/** A location as the app saves it. */
@Serializable
data class LocationSave(
    val id: LocationId,
    val accountId: AccountId,
    val name: String,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
    val defaultPriceListId: PriceListId?,
)
