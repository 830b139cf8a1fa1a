/*
 * Serves shipments from a local cache as flows of domain shipments, and writes shipments to that
 * cache while recording each write as a pending change. Reads map entities or summary rows through
 * ShipmentMapper on every emission. Writes run the cache step first, then record a SaveShipment
 * change, both inside NonCancellable so caller cancellation can't stop the block between them.
 */
package com.dortano.offline.data.repository

import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.ShipmentStore
import com.dortano.core.model.Change
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentSave
import com.dortano.offline.database.cache.dao.ShipmentDao
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

class ShipmentRepository(
    private val cache: ShipmentDao,
    private val changes: ChangeRecorder,
) : ShipmentStore {
    /**
     * Each emission maps the whole list, so an empty result emits an empty list.
     */
    override fun observeShipments(syncEpoch: Uuid): Flow<List<Shipment>> =
        cache
            .observeByOwner(syncEpoch)
            .map { entities -> entities.map(ShipmentMapper::toShipment) }

    override fun observeShipment(id: Uuid): Flow<Shipment?> =
        cache
            .observeItem(id)
            .map { it?.let(ShipmentMapper::toShipment) }

    override fun observePendingShipments(syncEpoch: Uuid): Flow<List<Shipment>> =
        cache
            .observePendingDetailsList(epoch = syncEpoch)
            .map { entities -> entities.map(ShipmentMapper::toShipment) }

    override fun observeShipmentSummaries(syncEpoch: Uuid): Flow<List<Shipment>> =
        cache
            .observeSummaryRows(epoch = syncEpoch)
            .map { rows -> rows.map(ShipmentMapper::fromSummary) }

    override suspend fun saveShipment(
        save: ShipmentSave,
        syncEpoch: Uuid,
    ) = withContext(NonCancellable) {
        // If this insert throws, no change is recorded.
        cache.insert(shipment = ShipmentMapper.toEntity(save))
        // The sync epoch is passed as the account id.
        changes.record(change = Change.SaveShipment(save = save), accountId = syncEpoch)
    }

    override suspend fun replaceShipment(
        save: ShipmentSave,
        syncEpoch: Uuid,
    ) = withContext(NonCancellable) {
        // Same steps as saveShipment, but uses replace instead of insert.
        cache.replace(entity = ShipmentMapper.toEntity(save))
        changes.record(change = Change.SaveShipment(save = save), accountId = syncEpoch)
    }
}
