/*
 * Runs a WeightTaskTransaction inside a Room immediate transaction, using the two repositories,
 * item id and weight this task was built with.
 */
package com.dortano.offline.data.flow

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import com.dortano.core.common.value.Weight
import kotlin.uuid.Uuid

class ImmediateWeightTask(
    private val owner: OfflineItemRepository,
    private val uuid: Uuid,
    private val otherOwner: OfflineItemRepository,
    private val weight: Weight,
) {
    suspend fun runTransactor(transactor: Transactor) {
        // An immediate transaction takes the write lock when it begins, so the inner step's read
        // and write are not interleaved with another writer.
        transactor.immediateTransaction(
            block = {
                val transaction = WeightTaskTransaction(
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
