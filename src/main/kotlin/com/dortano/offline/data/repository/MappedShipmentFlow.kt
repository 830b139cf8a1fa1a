/*
 * Wraps a flow of cached shipment rows so each collector receives domain Shipment values instead.
 */
package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
class MappedShipmentFlow(
    private val upstream: Flow<ShipmentWithRelations>
) : Flow<Shipment> {
    override suspend fun collect(collector: FlowCollector<Shipment>) {
        // Nothing runs until collection, and each collect call starts its own upstream collection
        // with a fresh mapping collector.
        upstream.collect(ShipmentCollector(collector))
    }
}
