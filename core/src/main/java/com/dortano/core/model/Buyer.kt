package com.dortano.core.model

/** A buyer of shipments. */
data class Buyer(
    val id: BuyerId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address: Address,
    val phoneNumber: String?,
)
