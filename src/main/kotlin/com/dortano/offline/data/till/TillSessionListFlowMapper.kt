/*
 * Exposes a flow of entity lists as a flow of domain session lists, converting each list through
 * TillSessionListCollector.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TillSessionListFlowMapper(
    private val source: Flow<List<TillSessionEntity>>,
) : Flow<List<TillSession>> {
    override suspend fun collect(collector: FlowCollector<List<TillSession>>) {
        // Nothing runs until collect is called, and exceptions from the source reach the caller of
        // collect.
        source.collect(TillSessionListCollector(collector))
    }
}
