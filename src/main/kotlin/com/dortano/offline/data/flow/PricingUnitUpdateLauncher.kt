/*
 * Runs a pricing unit change for one item by passing PricingUnitUpdateTransaction's run to the
 * Transactor as the body of an immediate transaction.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.model.weight.PricingUnit
import kotlin.uuid.Uuid

class PricingUnitUpdateLauncher(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val unit: PricingUnit
) {
    suspend fun run(transactor: Transactor) {
        // Named arguments keep the two repositories from being swapped, since both parameters have
        // the same type.
        transactor.immediateTransaction(
            PricingUnitUpdateTransaction(
                primaryCache = primaryCache,
                itemId = itemId,
                secondaryCache = secondaryCache,
                unit = unit
            )::run
        )
    }
}
