/*
 * Lets a collector of QuickWordItem lists receive QuickWordEntity lists by converting each element
 * with toSharedModel before passing the list on.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.model.QuickWordItem
import com.dortano.offline.database.cache.model.QuickWordEntity
import kotlinx.coroutines.flow.FlowCollector

class EntityMappingCollector(private val downstream: FlowCollector<List<QuickWordItem>>): FlowCollector<List<QuickWordEntity>> {
    override suspend fun emit(value: List<QuickWordEntity>) {
        downstream.emit(value.map { it.toSharedModel() })
    }
}
