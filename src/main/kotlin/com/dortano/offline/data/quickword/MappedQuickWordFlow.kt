/*
 * Presents an entity list flow as an item list flow. Each collect starts its own upstream
 * collection, and every emission is converted through EntityMappingCollector.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.model.QuickWordItem
import com.dortano.offline.database.cache.model.QuickWordEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedQuickWordFlow(private val upstream: Flow<List<QuickWordEntity>>): Flow<List<QuickWordItem>> {
    override suspend fun collect(collector: FlowCollector<List<QuickWordItem>>) {
        upstream.collect(EntityMappingCollector(collector))
    }
}
