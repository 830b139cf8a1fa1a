package com.dortano.core.model.price

import com.dortano.core.model.AccountId

/** Stand-in for the price-list model (catalogue domain): what a ticket shows of its price list. */
data class PriceList(val id: PriceListId, val accountId: AccountId, val name: String)
