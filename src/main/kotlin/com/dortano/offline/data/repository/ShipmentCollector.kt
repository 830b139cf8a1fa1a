/*
 * Sits between an upstream of cached rows and a downstream of domain shipments, mapping each
 * emitted row through ShipmentMapper before forwarding it.
 */
package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
class ShipmentCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Shipment>
) : kotlinx.coroutines.flow.FlowCollector<ShipmentWithRelations> {
    override suspend fun emit(value: ShipmentWithRelations) {
        // Mapping runs in the emitting coroutine, so an exception from the mapper reaches the
        // upstream's emit call.
        downstream.emit(ShipmentMapper.toShipment(value))
    }
}
