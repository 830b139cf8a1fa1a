/*
 * Fetches one page of till counts from the remote API, resuming after the last synced time and id,
 * and stores the rows in the local cache under the "till_count" channel. The page size comes from
 * the inherited threshold. fetchRemote turns the API list into a FetchResult through toSnapshot,
 * then writes the entities either through an ActionQueue found in the coroutine context or
 * directly. It reports the row count and the new cursor back as an OperationResult.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.util.toUuidOrNull
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.TillCountApi
import com.dortano.core.network.model.TillCountDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.TillCountDao
import com.dortano.offline.database.cache.model.TillCountEntity
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class TillCountSource(
    private val dao: TillCountDao,
    private val api: TillCountApi,
    database: CacheDatabase,
) : SyncRepository(database) {

    override val channelName = "till_count"

    override suspend fun fetchRemote(
        workspaceId: Uuid,
        mostRecentTime: Instant?,
        mostRecentId: String?,
    ): OperationResult {
        // A cursor id that toUuidOrNull cannot turn into a Uuid becomes null, so no anchor id is
        // sent.
        val anchorId = mostRecentId?.let { it.toUuidOrNull() }
        val outcome = api.fetchCounts(
            businessId = workspaceId,
            updatedAfter = mostRecentTime,
            anchorId = anchorId,
            limit = threshold,
        ).map { it.toSnapshot() }
        return when (outcome) {
            is SyncOutcome.Success -> {
                val snap = outcome.value
                val q = coroutineContext[ActionQueue.Key]
                // Hand the write to the surrounding action queue when one is present; otherwise write now and time it.
                if (q != null) q.enqueue { dao.insertAll(snap.data) }
                else {
                    val sink = coroutineContext[ElapsedTimeContext.Key]
                    val mark = TimeSource.Monotonic.markNow()
                    dao.insertAll(snap.data)
                    // The elapsed time is only recorded when a sink is in the context, and queued
                    // writes are never timed here.
                    sink?.elapsed = mark.elapsedNow()
                }
                // For a page of 3 rows this gives rowCount 3 and the third row's countedAt and id
                // as the next cursor.
                OperationResult.Success(snap.rowCount, snap.mostRecentTime, snap.mostRecentId?.toString())
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
    }

    private fun List<TillCountDTO>.toSnapshot(): FetchResult<List<TillCountEntity>> {
        // The cursor comes from the list's last element, so an empty list yields null time and id.
        val last = lastOrNull()
        return FetchResult(
            data = map { it.toEntity() },
            mostRecentTime = last?.countedAt,
            mostRecentId = last?.id?.uuid,
            rowCount = size,
        )
    }
}
