package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import kotlinx.serialization.Serializable

/** The account settings an update writes. */
@Serializable
data class AccountUpdateDTO(
    val id: AccountId,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val name: String,
    val phoneNumber: String?,
    val email: String?,
    val roundingIncrement: Money?,
    val signatureMessage: String?,
    val leadsUsername: String?,
    val leadsPassword: String?,
    val leadsStoreId: Int?,
    val leadsAutoSubmit: Boolean,
    /** Left out of the row when null: the change queue's update does not carry it. */
    val cashDrawerEnabled: Boolean? = null,
)
