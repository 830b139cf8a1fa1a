/*
 * Runs a price change for one item as an immediate transaction, handing PriceUpdateTransaction's
 * run to the given Transactor as the transaction body.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.common.value.Price
import kotlin.uuid.Uuid

class PriceUpdateLauncher(
    private val primaryCache: OfflineItemRepository,
    private val itemId: Uuid,
    private val secondaryCache: OfflineItemRepository,
    private val price: Price,
    private val enabled: Boolean
) {
    suspend fun run(transactor: Transactor) {
        // A fresh transaction object is built on each call to run.
        transactor.immediateTransaction(
            PriceUpdateTransaction(primaryCache, itemId, secondaryCache, price, enabled)::run
        )
    }
}
