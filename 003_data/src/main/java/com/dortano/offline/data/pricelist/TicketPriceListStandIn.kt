package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceList
import com.dortano.offline.database.cache.model.PriceListEntity

/** Stand-in for the price-list mapper's toPriceList (catalogue domain), as tickets show their price list. */
fun PriceListEntity.toPriceList(): PriceList = PriceList(id = id, accountId = accountId, name = name)
