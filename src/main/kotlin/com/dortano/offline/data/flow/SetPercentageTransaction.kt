/*
 * Inside a transaction, looks up an item by id through one repository's DAO, converts it to a
 * domain Item, then stores a new contamination percentage and matching fingerprint through the
 * other repository's DAO.
 */
package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Percentage
import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.ItemRelation
import kotlin.uuid.Uuid

class SetPercentageTransaction(
    private val owner: OfflineItemRepository,
    private val uuid: Uuid,
    private val otherOwner: OfflineItemRepository,
    private val percentage: Percentage?,
) {
    suspend fun runTransaction(scope: TransactionScope<Unit>) {
        val cached: ItemRelation? = owner.itemDao.findById(uuid)
        // When no row matches the id, the method returns without writing anything.
        val item: Item = cached?.let { toDomainItem(it) } ?: return
        // The fingerprint is computed with the new percentage, so the stored fingerprint matches
        // the stored value; a null percentage goes to both.
        otherOwner.itemDao.updateContamination(
            item.id,
            percentage,
            item.fingerprint(percentage = percentage),
        )
    }
}
