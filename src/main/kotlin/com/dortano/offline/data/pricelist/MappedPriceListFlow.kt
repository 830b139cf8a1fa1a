/*
 * Exposes a flow of PriceListEntity lists as a flow of PriceList lists, converting each emitted
 * list as it arrives.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceList
import com.dortano.offline.database.cache.model.PriceListEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedPriceListFlow(private val source: Flow<List<PriceListEntity>>) : Flow<List<PriceList>> {
    override suspend fun collect(collector: FlowCollector<List<PriceList>>) {
        // Each collect call subscribes to source anew and routes its emissions through
        // PriceListEntityCollector.
        source.collect(PriceListEntityCollector<List<PriceListEntity>>(collector))
    }
}
