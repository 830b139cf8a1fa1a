/*
 * Reads one item through primaryCache and stores a new gross weight, with a total recomputed from
 * it, in secondaryCache; its body takes a TransactionScope like the other update transactions.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Weight
import kotlin.uuid.Uuid

class WeightUpdateTransaction2(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val weight: Weight
) {
    suspend fun run(scope: TransactionScope<Unit>) {
        // An unknown id returns early and leaves secondaryCache unchanged.
        val updatedItem = primaryCache.itemDao.findById(itemId)?.let(::toDomainItem) ?: return
        secondaryCache.itemDao.updateGross(
            updatedItem.id,
            weight,
            updatedItem.calculateTotal(grossWeight = weight)
        )
    }
}
