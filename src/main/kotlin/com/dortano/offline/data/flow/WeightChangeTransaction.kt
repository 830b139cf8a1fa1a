/*
 * Reads one item through primaryCache and writes a new tare weight, with the total recomputed from
 * it, to secondaryCache; WeightUpdateLauncher runs it as an immediate transaction body.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Weight
import kotlin.uuid.Uuid

class WeightChangeTransaction(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val weight: Weight
) {
    suspend fun run(scope: TransactionScope<Unit>) {
        // No stored item means no write.
        val updatedItem = primaryCache.itemDao.findById(itemId)?.let(::toDomainItem) ?: return
        secondaryCache.itemDao.updateTare(
            updatedItem.id,
            weight,
            updatedItem.calculateTotal(tareWeight = weight)
        )
    }
}
