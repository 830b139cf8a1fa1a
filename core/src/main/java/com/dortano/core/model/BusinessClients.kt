package com.dortano.core.model

/** A buyer of the account's shipments. */
data class Buyer(
    val id: BuyerId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address: Address,
    val phoneNumber: String?,
)

/** A carrier of the account's shipments. */
data class Carrier(
    val id: CarrierId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address: Address,
    val phone: String?,
)
