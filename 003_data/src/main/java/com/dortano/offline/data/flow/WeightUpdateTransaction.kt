package com.dortano.offline.data.flow

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Item
import com.dortano.offline.database.cache.model.CachedItem
import kotlin.uuid.Uuid

class WeightUpdateTransaction(
    private val owner: OfflineItemRepository,
    private val uuid: Uuid,
    private val otherOwner: OfflineItemRepository,
    private val weight: Weight,
) {
    /**
     * Reads via owner and writes via otherOwner inside one transaction; a missing item skips the
     * update entirely.
     */
    suspend fun runTransaction(scope: TransactionScope<Unit>) {
        val cached: CachedItem? = owner.itemDao.getItem(uuid)
        val item: Item = cached?.let { ItemMapper.toDomainItem(it) } ?: return
        otherOwner.itemDao.updateWeight(
            item.id,
            weight,
            item.fingerprint(weight = weight),
        )
    }
}
