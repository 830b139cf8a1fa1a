/*
 * Reads one item through primaryCache, turns it into a domain item and stores the new pricing
 * unit, plus a total recomputed with that unit, in secondaryCache.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.model.weight.PricingUnit
import kotlin.uuid.Uuid

class PricingUnitUpdateTransaction(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val unit: PricingUnit
) {
    suspend fun run(scope: TransactionScope<Unit>) {
        // Returns without writing when no item has this id.
        val updatedItem = primaryCache.itemDao.findById(itemId)?.let(::toDomainItem) ?: return
        secondaryCache.itemDao.updatePricing(
            updatedItem.id,
            unit,
            updatedItem.calculateTotal(pricingUnit = unit)
        )
    }
}
