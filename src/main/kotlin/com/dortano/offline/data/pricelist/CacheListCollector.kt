/*
 * Adapts a downstream collector so it accepts PriceListItemSummary lists, converting each list to
 * PriceListWithTiers before forwarding it.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceListWithTiers
import com.dortano.offline.data.pricelist2.toPriceListWithTiers
import com.dortano.offline.database.cache.model.PriceListItemSummary
import kotlinx.coroutines.flow.FlowCollector

class CacheListCollector<T>(
    private val downstream: FlowCollector<List<PriceListWithTiers>>
) :
    FlowCollector<List<PriceListItemSummary>> {
    override suspend fun emit(value: List<PriceListItemSummary>) {
        // Order and size are kept, and an empty list is still forwarded.
        downstream.emit(value.map { toPriceListWithTiers(it) })
    }
}
