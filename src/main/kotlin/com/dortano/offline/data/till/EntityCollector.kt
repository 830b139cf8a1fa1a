/*
 * Lets a collector of TillStation models receive cache entities by converting each one with
 * toModel and passing null through as null.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillStation
import com.dortano.offline.database.cache.model.TillStationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class EntityCollector(
    private val downstream: FlowCollector<TillStation?>,
) : FlowCollector<TillStationEntity?> {
    override suspend fun emit(value: TillStationEntity?) {
        downstream.emit(
            value?.toModel(),
        )
    }
}
