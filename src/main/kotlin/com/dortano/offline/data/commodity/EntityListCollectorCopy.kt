/*
 * Works the same way as EntityListCollector: each incoming list of joined commodities is mapped
 * element by element into models and forwarded downstream.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityModel
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlinx.coroutines.flow.FlowCollector

class EntityListCollectorCopy(
    private val downstream: FlowCollector<List<CommodityModel>>,
) : FlowCollector<List<CommodityWithCategory>> {

    override suspend fun emit(value: List<CommodityWithCategory>) {
        downstream.emit(value.map { CommodityMapper.withCategoryToModel(it) })
    }
}
