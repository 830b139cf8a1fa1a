/*
 * Exposes the same mapped model stream as EntityFlowMapper, but keeps its source flow private and
 * collects through EntityListCollectorCopy.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityModel
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelFlowMapper(private val flow: Flow<List<CommodityWithCategory>>) :
    Flow<List<CommodityModel>> {

    override suspend fun collect(collector: FlowCollector<List<CommodityModel>>) {
        // Collection is lazy: nothing is read from the source until a caller collects this flow.
        flow.collect(EntityListCollectorCopy(collector))
    }
}
