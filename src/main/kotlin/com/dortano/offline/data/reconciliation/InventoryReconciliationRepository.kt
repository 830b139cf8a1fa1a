/*
 * Syncs inventory reconciliation rows from the remote API into the local cache, one page at a time
 * after a time-and-id cursor. fetchRemote fetches rows newer than the cursor, converts them with
 * toSnapshot, and stores them. The insert goes onto an ActionQueue in the coroutine context when
 * there is one. Otherwise it runs at once, and its duration is recorded when an ElapsedTimeContext
 * is present. Each API outcome maps to one OperationResult, and a success carries the row count
 * and the new cursor.
 */
package com.dortano.offline.data.reconciliation

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.InventoryReconciliationDTO
import com.dortano.core.network.supabase.InventoryApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.ReconciliationDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class InventoryReconciliationRepository(
    private val cache: ReconciliationDao,
    private val api: InventoryApi,
    cacheDatabase: CacheDatabase
) : SyncRepository(cacheDatabase) {

    override val channelName = "inventory_reconciliation"

    override suspend fun fetchRemote(tenantId: Uuid, mostRecentTime: Instant?, mostRecentId: String?): OperationResult {
        // The cursor id is kept as a string, so it is parsed back to a Uuid before the call.
        return when (val outcome = api.fetch(tenantId, mostRecentTime, mostRecentId?.let { UuidParser.parse(it) }, threshold = threshold).map { it.toSnapshot() }) {
            is SyncOutcome.Success -> {
                // Defer the cache write to the surrounding action queue when one is present.
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    // The rows are only queued here, so the success result is returned before they
                    // reach the cache.
                    queue.enqueue { cache.insertAll(outcome.value.data) }
                    OperationResult.Success(outcome.value.rowCount, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString())
                } else {
                    val ctx = coroutineContext[ElapsedTimeContext]
                    val start = TimeSource.Monotonic.markNow()
                    cache.insertAll(outcome.value.data)
                    OperationResult.Success(outcome.value.data.size, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString()).also {
                        // The time covers only the insert, measured from the mark taken just
                        // before it.
                        ctx?.elapsed = start.elapsedNow()
                    }
                }
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
    }

    private fun List<InventoryReconciliationDTO>.toSnapshot() = run {
        // The cursor comes from the last element, so an empty page gives null time and id and a
        // rowCount of 0.
        val lastDto = lastOrNull()
        val entities = map { it.toEntity() }
        FetchResult(
            data = entities,
            mostRecentTime = lastDto?.createdAt,
            mostRecentId = lastDto?.id,
            rowCount = size,
        )
    }
}
