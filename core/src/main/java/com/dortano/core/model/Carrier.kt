package com.dortano.core.model

/** A carrier of shipments. */
data class Carrier(
    val id: CarrierId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address: Address,
    val phone: String?,
)
