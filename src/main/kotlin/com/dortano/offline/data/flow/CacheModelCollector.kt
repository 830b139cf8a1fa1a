package com.dortano.offline.data.flow

import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlinx.coroutines.flow.FlowCollector

internal class CacheModelCollector<T>(
    private val collector: FlowCollector<Item?>
) : FlowCollector<T> {
    /**
     * A null row skips conversion and is forwarded as null.
     */
    override suspend fun emit(value: T) = collector.emit((value as ItemRelation?)?.let(::toDomainItem))
}
