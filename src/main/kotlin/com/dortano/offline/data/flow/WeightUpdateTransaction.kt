/*
 * Inside a transaction, reads an item by id through one repository's DAO, maps it to a domain
 * Item, and writes a deduction weight with a recomputed fingerprint through the other repository's
 * DAO.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlin.uuid.Uuid

class WeightUpdateTransaction(
    private val owner: OfflineItemRepository,
    private val uuid: Uuid,
    private val otherOwner: OfflineItemRepository,
    private val weight: Weight,
) {
    suspend fun runTransaction(scope: TransactionScope<Unit>) {
        val cached: ItemRelation? = owner.itemDao.findById(uuid)
        // A missing row ends the method early with no write.
        val item: Item = cached?.let { toDomainItem(it) } ?: return
        // The fingerprint is derived from the item with the new weight, keeping it consistent with
        // the stored deduction.
        otherOwner.itemDao.updateDeduction(
            item.id,
            weight,
            item.fingerprint(weight = weight),
        )
    }
}
