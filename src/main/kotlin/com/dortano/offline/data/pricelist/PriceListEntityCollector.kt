/*
 * Converts each received PriceListEntity list into PriceList models and re-emits it downstream,
 * suspending until the downstream emit returns.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceList
import com.dortano.offline.database.cache.model.PriceListEntity
import kotlinx.coroutines.flow.FlowCollector

class PriceListEntityCollector<T>(
    private val downstream: FlowCollector<List<PriceList>>
) : FlowCollector<List<PriceListEntity>> {
    override suspend fun emit(value: List<PriceListEntity>) {
        downstream.emit(value.map { it.toPriceList() })
    }
}
