/*
 * Wraps a till session collector so each entity emitted into it is converted with toModel and
 * forwarded, doing the same as SingleEntityCollector.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlinx.coroutines.flow.FlowCollector

class SingleEntityMapper(
    private val downstream: FlowCollector<TillSession?>,
) : FlowCollector<TillSessionEntity?> {
    override suspend fun emit(value: TillSessionEntity?) {
        downstream.emit(value?.toModel())
    }
}
