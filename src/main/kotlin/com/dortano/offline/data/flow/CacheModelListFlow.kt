/*
 * Presents a flow of cache-row lists as domain-item lists by wrapping the downstream collector in
 * CacheModelListCollector, so each list is converted as it arrives.
 */
package com.dortano.offline.data.flow

import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CacheModelListFlow(private val source: Flow<List<ItemRelation>>) : Flow<List<Item>> {
    override suspend fun collect(collector: FlowCollector<List<Item>>) = source.collect(
        CacheModelListCollector(collector)
    )
}
