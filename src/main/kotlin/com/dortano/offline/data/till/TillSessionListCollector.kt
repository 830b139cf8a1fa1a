/*
 * Converts each emitted list of till session entities into a list of domain sessions and forwards
 * it downstream.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlinx.coroutines.flow.FlowCollector

class TillSessionListCollector(
    private val downstream: FlowCollector<List<TillSession>>,
) : FlowCollector<List<TillSessionEntity>> {
    override suspend fun emit(value: List<TillSessionEntity>) {
        // An empty list becomes an empty list, and element order is kept.
        downstream.emit(value.map { it.toModel() })
    }
}
