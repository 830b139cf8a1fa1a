/*
 * Receives each upstream map and forwards the result of pickHighestRank over its values, so one
 * map becomes exactly one downstream emission.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeState
import kotlinx.coroutines.flow.FlowCollector

class MergedStateCollector<T>(
    private val downstream: FlowCollector<ChangeState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val states = value as Map<UploadLane, ChangeState>
        downstream.emit(pickHighestRank(states.values))
    }
}
