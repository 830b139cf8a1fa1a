package com.dortano.core.data

import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Shipments (bills of lading) with their packages, carrier and buyer. The DAO behind it lists an
 * account's shipments ([observeShipments]), its pending ones ([observePendingShipments]) and its
 * summary rows ([observeShipmentSummaries]); [syncEpoch] is the account whose queue the changes
 * go into.
 */
interface ShipmentStore {
    fun observeShipments(syncEpoch: Uuid): Flow<List<Shipment>>

    fun observeShipment(id: Uuid): Flow<Shipment?>

    fun observePendingShipments(syncEpoch: Uuid): Flow<List<Shipment>>

    /**
     * Summary rows come back as Shipment, the same type as the full list.
     */
    fun observeShipmentSummaries(syncEpoch: Uuid): Flow<List<Shipment>>

    /**
     * saveShipment and replaceShipment take the same ShipmentSave, and both go into syncEpoch's
     * queue.
     */
    suspend fun saveShipment(save: ShipmentSave, syncEpoch: Uuid)

    suspend fun replaceShipment(save: ShipmentSave, syncEpoch: Uuid)
}
