/*
 * Runs a tare weight change for one item by handing WeightChangeTransaction's run to the
 * Transactor as the body of an immediate transaction.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.common.value.Weight
import kotlin.uuid.Uuid

class WeightUpdateLauncher(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val weight: Weight
) {
    suspend fun run(transactor: Transactor) {
        // The weight goes to WeightChangeTransaction, which stores it as tare through updateTare,
        // not as gross weight.
        transactor.immediateTransaction(
            WeightChangeTransaction(
                primaryCache = primaryCache,
                itemId = itemId,
                secondaryCache = secondaryCache,
                weight = weight
            )::run
        )
    }
}
