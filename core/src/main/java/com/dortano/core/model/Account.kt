package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.weight.UnitOfMeasure
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/** The signed-in user's account and its settings. */
data class Account(
    val id: AccountId,
    val owner: UserId,
    val createdAt: Instant,
    val name: String,
    val phoneNumber: String?,
    val email: String?,
    val unit: UnitOfMeasure,
    val currency: Currency,
    val address: Address,
    val roundingIncrement: Money?,
    val signatureMessage: String?,
    val leadsUsername: String?,
    val leadsPassword: String?,
    val leadsStoreId: Int?,
    val leadsAutoSubmit: Boolean,
    val cashDrawerEnabled: Boolean,
)
