package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.offline.database.cache.model.ShipmentWithDetails
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
class ShipmentListCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Shipment>>
) : kotlinx.coroutines.flow.FlowCollector<List<ShipmentWithDetails>> {
    /**
     * Each upstream list maps to one downstream list of the same size and order, and an empty list
     * passes on as empty.
     */
    override suspend fun emit(value: List<ShipmentWithDetails>) {
        downstream.emit(value.map { ShipmentMapper.toShipment(it) })
    }
}
