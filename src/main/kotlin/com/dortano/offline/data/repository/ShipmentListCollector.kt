/*
 * Sits between an upstream of cached row lists and a downstream of domain shipment lists, mapping
 * every row in each list through ShipmentMapper.
 */
package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
class ShipmentListCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Shipment>>
) : kotlinx.coroutines.flow.FlowCollector<List<ShipmentWithRelations>> {
    override suspend fun emit(value: List<ShipmentWithRelations>) {
        // map keeps order and size, so an empty list is forwarded as an empty list rather than
        // skipped.
        downstream.emit(value.map { ShipmentMapper.toShipment(it) })
    }
}
