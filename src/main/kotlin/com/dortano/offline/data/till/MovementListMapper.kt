/*
 * Converts each emitted list of movement entities to models and forwards it.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillMovement
import com.dortano.offline.database.cache.model.TillMovementEntity
import kotlinx.coroutines.flow.FlowCollector

class MovementListMapper(private val downstream: FlowCollector<List<TillMovement>>) : FlowCollector<List<TillMovementEntity>> {
    /**
     * Order and size are kept; an empty list emits an empty list.
     */
    override suspend fun emit(value: List<TillMovementEntity>) = downstream.emit(value.map { it.toModel() })
}
