package com.dortano.offline.data.flow

import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlinx.coroutines.flow.FlowCollector

internal class CacheModelListCollector<T>(
    private val collector: FlowCollector<List<Item>>
) : FlowCollector<T> {
    /**
     * An empty list is forwarded as an empty list.
     */
    override suspend fun emit(value: T) = collector.emit((value as List<ItemRelation>).map {
        toDomainItem(it)
    })
}
