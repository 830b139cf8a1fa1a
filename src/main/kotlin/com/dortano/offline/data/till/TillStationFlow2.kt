/*
 * Presents a flow of cached TillStation entities as a flow of models. Each collect call collects
 * the source once and routes its values through an EntityCollector.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillStation
import com.dortano.offline.database.cache.model.TillStationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TillStationFlow2(
    private val source: Flow<TillStationEntity?>,
) : Flow<TillStation?> {
    override suspend fun collect(
        collector: FlowCollector<TillStation?>,
    ) {
        source.collect(
            EntityCollector(collector),
        )
    }
}
