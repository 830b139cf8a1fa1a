/*
 * Turns a flow of joined commodity lists into a flow of domain model lists.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityModel
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntityFlowMapper(val flow: Flow<List<CommodityWithCategory>>):
    Flow<List<CommodityModel>> {

    override suspend fun collect(collector: FlowCollector<List<CommodityModel>>) {
        // Each collect subscribes to the source again. It wraps the caller's collector so that
        // every emitted list is mapped first.
        flow.collect(EntityListCollector(collector))
    }
}
