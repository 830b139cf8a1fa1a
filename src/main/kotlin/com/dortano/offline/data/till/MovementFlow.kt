/*
 * Exposes a flow of cached sessions with movements as nullable TillSession models; every collect
 * starts a new collection of source through SingleEntityMapper.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionWithMovementsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MovementFlow(private val source: Flow<TillSessionWithMovementsEntity?>) : Flow<TillSession?> {
    override suspend fun collect(collector: FlowCollector<TillSession?>) = source.collect(SingleEntityMapper(collector))
}
