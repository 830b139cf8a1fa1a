/*
 * Fetches package changes from the server since a time and cursor, splits them into rows to upsert
 * and ids to delete, and applies both to the cache. With an ActionQueue in the coroutine context
 * the writes are enqueued; otherwise they run inline and are timed. The result carries the batch
 * size and the last row's time and id as the next cursor.
 */
package com.dortano.offline.data.packages

import com.dortano.core.common.util.toUuid
import com.dortano.core.model.PackageId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PackageDTO
import com.dortano.core.network.supabase.SupabaseClient
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheBucketDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class PackageOfflineRepository(
    private val dao: CacheBucketDao,
    private val api: SupabaseClient,
    databaseDao: CacheDatabase
) : SyncRepository(databaseDao){

    override val channelName = "package"
    override suspend fun fetchRemote(
        id: Uuid,
        time: Instant?,
        from: String?
    ): OperationResult {
        // A null cursor stays null, and the raw DTO list becomes a snapshot before the outcome is
        // matched.
        val result = api.fetchPackages(id, time, from?.toUuid(), threshold).map { r -> buildSnapshot(r) }
        return when (result) {
            is SyncOutcome.Success -> {
                // Only a queue in the caller's context switches to deferred writes, and the
                // returned success does not wait for them to run.
                val ql = coroutineContext[ActionQueue.Key]
                if(ql != null){
                    val newSnap = result.value
                    // Within a queued sync the writes are deferred to the queue
                    ql.enqueue{
                        dao.insertAll(newSnap.data.updated)
                        dao.deleteByIds(newSnap.data.deleted)
                    }

                    return OperationResult.Success(
                        newSnap.rowCount,
                        newSnap.mostRecentTime,
                        newSnap.mostRecentId?.toString()
                    )
                }
                // Times only the two DAO writes, not the network call, and stores the duration
                // only when the context element is present.
                val elapsed = coroutineContext[ElapsedTimeContext]
                val start = TimeSource.Monotonic.markNow()
                val newSnap = result.value
                dao.insertAll(newSnap.data.updated)
                dao.deleteByIds(newSnap.data.deleted)
                // Equals the list size, since partition puts each DTO on exactly one side: 2 live
                // plus 1 deleted gives 3.
                val totalCount = newSnap.data.updated.count() + newSnap.data.deleted.count()
                if(elapsed != null){
                    elapsed.elapsed = start.elapsedNow()
                }
                OperationResult.Success(totalCount, result.value.mostRecentTime, result.value.mostRecentId?.toString())
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }

    private fun buildSnapshot(
        list: List<PackageDTO>
    ): FetchResult<PackageResult> {

        // The last DTO supplies the cursor; an empty list yields a null time and id and a count of
        // 0.
        val newSnap = list.lastOrNull()

        val (deleted, notDeleted) = list.partition { it.deletedAt != null }

        return FetchResult(
            PackageResult(
                notDeleted.map { it.toPackageEntity() },
                deleted.map { PackageId(it.id) }
            ), newSnap?.modifiedAt, newSnap?.id, list.count()
        )
    }
}
