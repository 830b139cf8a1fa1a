/*
 * Maps each list emitted upstream into models, in the same order, before passing it on.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityModel
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlinx.coroutines.flow.FlowCollector

class EntityListCollector(
    private val downstream: FlowCollector<List<CommodityModel>>,
): FlowCollector<List<CommodityWithCategory>> {

    override suspend fun emit(value: List<CommodityWithCategory>) {
        // The mapping runs inside emit, so it happens on the upstream coroutine, once for each
        // emission.
        downstream.emit(value.map { CommodityMapper.withCategoryToModel(it) })
    }
}
