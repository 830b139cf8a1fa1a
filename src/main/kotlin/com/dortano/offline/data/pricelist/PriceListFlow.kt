/*
 * Wraps another flow of price lists with tiers and passes each list it emits to the collector
 * unchanged.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceListWithTiers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceListFlow : Flow<List<PriceListWithTiers>> {

    private val upstream: Flow<List<PriceListWithTiers>>

    constructor(upstream: Flow<List<PriceListWithTiers>>) {
        this.upstream = upstream
    }

    override suspend fun collect(collector: FlowCollector<List<PriceListWithTiers>>) {
        // Each call to collect starts its own collection of the upstream flow.
        upstream.collect { list -> collector.emit(list) }
    }
}
