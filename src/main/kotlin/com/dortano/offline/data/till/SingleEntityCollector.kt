/*
 * Adapts a collector of domain till sessions so it can receive database entities, converting each
 * one before forwarding it.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillSession
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlinx.coroutines.flow.FlowCollector

class SingleEntityCollector(
    private val downstream: FlowCollector<TillSession?>,
) : FlowCollector<TillSessionEntity?> {
    override suspend fun emit(value: TillSessionEntity?) {
        // A null entity is forwarded as null without conversion.
        downstream.emit(value?.toModel())
    }
}
