/*
 * Runs SetPercentageTransaction with the held store, key, archive and percentage inside an
 * immediate Room transaction.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.common.value.Percentage
import kotlin.uuid.Uuid

internal class TransactionRunner(
    private val store: OfflineItemRepository,
    private val key: Uuid,
    private val archive: OfflineItemRepository,
    private val percentage: Percentage?
) {
    /**
     * Immediate mode takes the database write lock as the transaction begins.
     */
    suspend fun runTransaction(
        transactor: Transactor
    ) = transactor.immediateTransaction(
        SetPercentageTransaction(store, key, archive, percentage)::runTransaction
    )
}
