package com.dortano.offline.data.reconciliation

import androidx.room3.immediateTransaction
import androidx.room3.useWriterConnection
import com.dortano.core.common.value.Weight
import com.dortano.core.data.ReconciliationRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.ChangeLine
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Item
import com.dortano.core.model.Reconciliation
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheBucketDao
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.dao.ReconciliationDao
import com.dortano.offline.database.persistent.dao.ChangeDao
import dev.zacsweers.metro.Inject
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Offline reconciliation repository.
 *
 * The cache database update is executed inside an immediate transaction. The corresponding
 * change is then written to the persistent store as a separate step after the
 * cache transaction completes. The whole operation runs in a non-cancellable context.
 */
@Inject
class OfflineReconciliationRepository(
    internal val reconciliationDao: ReconciliationDao,
    internal val changeDao: CacheItemDao,
    internal val entityDao: CacheBucketDao,
    private val persistentStore: ChangeDao,
    private val cacheDatabase: CacheDatabase,
) : ReconciliationRepository {

    /**
     * Emits null while no reconciliation row with this id exists.
     */
    override fun observeReconciliation(uid: Uuid): Flow<Reconciliation?> =
        reconciliationDao.observeById(uid).map { it?.toReconciliation() }

    /**
     * Runs under NonCancellable so that once started, both the cache transaction and the
     * persistent-store insert finish even if the caller is cancelled; cancelling between them
     * would leave cache and persistent store disagreeing.
     */
    override suspend fun reconcile(
        accountId: Uuid,
        createdBy: Uuid,
        sourceId: Uuid,
        lines: List<ChangeLine>,
        items: List<Item>,
        amount: Weight,
        note: String,
    ): Unit = withContext(NonCancellable) {
        // One timestamp serves as createdAt on both the cache row and the change, so they match
        // exactly.
        val now = Clock.System.now()
        // A fresh id is generated here and is shared by the item and package rows, the
        // reconciliation row and the change.
        val recId = ReconciliationId()
        // Assigned only inside the transaction; it stays null if the transaction throws, so the
        // persistent insert is skipped rather than recording a change the cache never applied.
        var changeModel: Change? = null

        // The immediate transaction takes the write lock up front, so the item and package links and
        // the reconciliation row commit together or not at all.
        cacheDatabase.useWriterConnection { conn ->
            conn.immediateTransaction {
                val changeRef = Ref.ObjectRef<Change>()
                CreateReconciliationTransaction(
                    this@OfflineReconciliationRepository, CommodityId(sourceId), items, recId, lines, amount,
                    AccountId(accountId), note.trim().takeIf { it.isNotBlank() }, now, UserId(createdBy), changeRef,
                ).invoke(this)
                changeModel = changeRef.element
            }
        }

        // Persist the change into the persistent store
        changeModel?.let { cm ->
            persistentStore.insert(accountId, cm)
        }
    }
}
