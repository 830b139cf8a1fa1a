package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceList
import com.dortano.offline.data.pricelist2.toPriceListWithTiers
import com.dortano.offline.database.cache.model.PriceListRecord
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted batch of cached records to price lists with tiers and forwards it; an empty
 * batch forwards an empty list.
 */
class CacheListCollector<T>(
    private val downstream: FlowCollector<List<PriceList>>
) :
    FlowCollector<List<PriceListRecord>> {
    override suspend fun emit(value: List<PriceListRecord>) {
        downstream.emit(value.map { it.toPriceListWithTiers() })
    }
}
