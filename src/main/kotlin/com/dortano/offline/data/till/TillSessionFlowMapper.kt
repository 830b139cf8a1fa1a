/*
 * Presents a flow of till session entities as a flow of domain sessions, converting values only
 * while it is being collected.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TillSessionFlowMapper(
    private val source: Flow<TillSessionEntity?>,
) : Flow<TillSession?> {
    override suspend fun collect(collector: FlowCollector<TillSession?>) {
        // Each collect subscribes to the source again, and every emission, null included, goes
        // through SingleEntityCollector.
        source.collect(SingleEntityCollector(collector))
    }
}
