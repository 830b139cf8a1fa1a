/*
 * Wraps a flow of cached shipment row lists so each collector receives lists of domain Shipment
 * values instead.
 */
package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
class MappedShipmentListFlow(
    private val upstream: Flow<List<ShipmentWithRelations>>
) : Flow<List<Shipment>> {
    override suspend fun collect(collector: FlowCollector<List<Shipment>>) {
        // Each collect call starts its own upstream collection, so mapping happens again for every
        // collector.
        upstream.collect(ShipmentListCollector(collector))
    }
}
