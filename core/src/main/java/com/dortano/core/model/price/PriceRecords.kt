package com.dortano.core.model.price

import com.dortano.core.model.weight.PricingUnit

/** A price as the cache holds it, with the unit it is quoted per. */
data class PriceSnapshot(val price: String, val pricingUnit: PricingUnit)

/** The lowest weight of one tier of a commodity's item on a price list. */
data class PriceTierRecord(val priceListId: String, val commodityId: String, val minimumWeight: String)
