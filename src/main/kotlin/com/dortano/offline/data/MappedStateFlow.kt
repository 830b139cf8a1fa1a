/*
 * Each upstream map of lane states becomes one ChangeState, because collection is routed through a
 * MergedStateCollector wrapped around the caller's collector.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the highest-ranked state of each lane snapshot.
class MappedStateFlow(
    private val upstream: Flow<Map<UploadLane, ChangeState>>,
) : Flow<ChangeState> {
    override suspend fun collect(collector: FlowCollector<ChangeState>) {
        upstream.collect(MergedStateCollector(collector))
    }
}
