/*
 * Loads one item through primaryCache, converts it to a domain item and writes the new price, the
 * enabled flag and a recomputed total to secondaryCache, as the body of a transaction.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Price
import kotlin.uuid.Uuid

class PriceUpdateTransaction(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val price: Price,
    private val enabled: Boolean
) {
    suspend fun run(scope: TransactionScope<Unit>) {
        // A missing item ends the call with nothing written.
        val updatedItem = primaryCache.itemDao.findById(itemId)?.let(::toDomainItem) ?: return
        secondaryCache.itemDao.updatePrice(
            updatedItem.id,
            price,
            enabled,
            updatedItem.calculateTotal(price = price)
        )
    }
}
