/*
 * Presents a flow of cache rows as nullable domain items by wrapping each downstream collector in
 * CacheModelCollector when collection starts.
 */
package com.dortano.offline.data.flow

import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CacheModelFlow(private val source: Flow<ItemRelation?>) : Flow<Item?> {
    override suspend fun collect(collector: FlowCollector<Item?>) =
        source.collect(CacheModelCollector(collector))
}
