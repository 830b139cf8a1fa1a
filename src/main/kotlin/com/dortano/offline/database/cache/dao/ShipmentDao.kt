package com.dortano.offline.database.cache.dao

import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.ShipmentWithRelations

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

/**
 * Observing methods return Flows, while writes are suspend functions and return nothing.
 */
interface ShipmentDao {
  fun observeItems(buyerId: Uuid): Flow<List<ShipmentWithRelations>>

  fun observeLinked(carrierId: Uuid): Flow<List<ShipmentWithRelations>>

  /**
   * Emits null when no shipment matches the id.
   */
  fun observeItem(shipmentId: Uuid): Flow<ShipmentWithRelations?>

  suspend fun insert(shipment: ShipmentEntity)

  suspend fun update(shipment: ShipmentEntity)

  suspend fun insertAll(shipments: List<ShipmentEntity>)

  fun observeByOwner(accountId: Uuid): Flow<List<ShipmentWithRelations>>

  /**
   * The account's shipments not yet delivered or closed: drafts and those in transit.
   */
  fun observePendingDetailsList(epoch: Uuid): Flow<List<ShipmentWithRelations>>

  fun observeSummaryRows(epoch: Uuid): Flow<List<ShipmentWithRelations>>

  /**
   * Inserts the shipment, or replaces the row with the same id.
   */
  suspend fun replace(entity: ShipmentEntity)
}
