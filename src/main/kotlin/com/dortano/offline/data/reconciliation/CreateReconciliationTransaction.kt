/*
 * Records a new reconciliation for one commodity inside a transaction scope. It reads the
 * commodity's stored weight, links the given items and package lines to the reconciliation id,
 * derives the adjustment from the weights, and inserts the entity. The resulting Change is handed
 * back through the shared ref. That ref is assigned only as the last step, so it stays unset if
 * any earlier step throws.
 */
package com.dortano.offline.data.reconciliation

import androidx.room3.TransactionScope
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.ChangeLine
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Item
import com.dortano.core.model.ItemId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.ReconciliationEntity
import kotlin.jvm.internal.Ref
import kotlin.time.Instant

internal class CreateReconciliationTransaction(
    private val provider: OfflineReconciliationRepository,
    private val commodityId: CommodityId,
    private val items: List<Item>,
    private val reconciliationId: ReconciliationId,
    private val packages: List<ChangeLine>,
    private val amount: Weight,
    private val accountId: AccountId,
    private val notes: String?,
    private val createdAt: Instant,
    private val createdBy: UserId,
    private val changeRef: Ref.ObjectRef<Change>,
) {
    suspend operator fun invoke(scope: TransactionScope<Unit>) {
        // A commodity with no stored weight is treated as starting from zero rather than failing.
        val initialWeight = provider.reconciliationDao.getWeight(commodityId) ?: Weight.zero()

        val itemIds = items.map { ItemId(it.id) }
        // The non-null assertion throws if the id has no uuid; this happens before any row is
        // updated.
        provider.changeDao.updateReconciliation(reconciliationId.uuid!!, itemIds)
        val packageIds = packages.map { it.id }
        provider.entityDao.updateReconciliationId(reconciliationId.uuid, packageIds)

        // The expected scale weight is the stored weight plus every item's weight, and the package
        // weight is the sum of all package lines.
        val totalScaleWeight = initialWeight + items.fold(Weight.zero()) { sum, item -> sum + item.weight }
        val enteredPackageWeights = packages.fold(Weight.zero()) { sum, line -> sum + line.weight }

        // The adjustment is what remains after comparing the entered amount with the net scale
        // weight. For example, stored weight 10 plus items 5 and 3 gives 18; subtracting package
        // lines totalling 4 gives 14; an amount of 15 gives an adjustment of 1.
        val adjustment = amount - (totalScaleWeight - enteredPackageWeights)

        val reconciliation = ReconciliationEntity(
            accountId = accountId,
            amount = amount,
            commodityId = commodityId,
            id = reconciliationId,
            adjustment = adjustment,
            notes = notes,
            createdAt = createdAt,
            createdBy = createdBy,
        )

        provider.reconciliationDao.insert(reconciliation)

        // The caller reads this value from the ref after invoke returns.
        changeRef.element = Change.CreateReconciliation(
            reconciliationId,
            commodityId,
            amount,
            adjustment,
            notes,
            createdAt,
            itemIds,
            packageIds,
            createdBy,
        )
    }
}
