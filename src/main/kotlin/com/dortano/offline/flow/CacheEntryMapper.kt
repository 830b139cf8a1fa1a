package com.dortano.offline.flow

import com.dortano.core.model.CoreEntry
import com.dortano.offline.database.cache.model.CacheEntry
import kotlinx.coroutines.flow.FlowCollector

/** Maps a nullable cache entry to a nullable core entry.
@param collector The flow collector to collect the mapped results.
@see CacheEntityMapper
@property collector the flow collector which consumes the nullable core entry */
class CacheEntryMapper(private val collector: FlowCollector<CoreEntry?>) :
    FlowCollector<CacheEntry?> {
    /**
     * A null entry is passed on as null rather than dropped, so the collector still sees when the
     * cached entry is missing.
     */
    override suspend fun emit(value: CacheEntry?) {
        collector.emit(value?.let { CacheEntityMapper.toCoreEntry(it) })
    }
}
