package com.dortano.offline.flow

import com.dortano.core.model.CoreEntry
import com.dortano.offline.database.cache.model.CacheEntry
import kotlinx.coroutines.flow.FlowCollector

/** Maps a list cache entries to a list core entries.
@param collector The flow collector to collect the mapped results.
@see CacheEntityMapper
@property collector the flow collector which consumes a list of core entries */
class CacheListMapperSecond(private val collector: FlowCollector<List<CoreEntry>>) :
    FlowCollector<List<CacheEntry>> {
    /**
     * Each list is mapped whole, keeping order, and emitted once, so an empty cache list reaches
     * the collector as an empty core list.
     */
    override suspend fun emit(value: List<CacheEntry>) =
        collector.emit(value.map { CacheEntityMapper.toCoreEntry(it) })
}
