package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.CacheEntry
import kotlinx.coroutines.flow.FlowCollector

class EntityMappingCollector(
    private val downstream: FlowCollector<ChangeLine?>
) : FlowCollector<CacheEntry?> {
    override suspend fun emit(value: CacheEntry?) {
        // A null entry is forwarded as null instead of skipped, so collectors still see that the
        // entry is absent.
        val converted = value?.let { PackageMappers.toPackageItem(it) }
        downstream.emit(converted)
    }
}
