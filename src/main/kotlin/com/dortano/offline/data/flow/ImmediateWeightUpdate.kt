/*
 * Runs a WeightUpdateTransaction inside a Room immediate transaction, using the two repositories,
 * item id and weight this update was built with.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.common.value.Weight
import kotlin.uuid.Uuid

class ImmediateWeightUpdate(
    private val owner: OfflineItemRepository,
    private val uuid: Uuid,
    private val otherOwner: OfflineItemRepository,
    private val weight: Weight,
) {
    suspend fun runTransactor(transactor: Transactor) {
        // Beginning immediately takes the write lock up front, so the item lookup and the
        // deduction write happen without another writer in between.
        transactor.immediateTransaction(
            block = {
                val transaction = WeightUpdateTransaction(
                    owner = owner,
                    uuid = uuid,
                    otherOwner = otherOwner,
                    weight = weight,
                )
                transaction.runTransaction(this)
            }
        )
    }
}
