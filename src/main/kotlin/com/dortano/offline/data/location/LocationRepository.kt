/*
 * Pulls a page of location changes from Supabase for a company, starting after a timestamp and id
 * cursor, and applies them to the local cache. fetchRemote parses the cursor and fetches the rows,
 * and partition splits a successful page into rows to save and ids to delete. The cache writes
 * then either go into an ActionQueue found in the coroutine context or run at once, with their
 * duration recorded when an ElapsedTimeContext is present. Each SyncOutcome maps to an
 * OperationResult, and a success carries the next cursor, taken from the last row.
 */
package com.dortano.offline.data.location

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.LocationId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.LocationDTO
import com.dortano.core.network.supabase.SupabaseDataSource
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheBlobDao
import kotlinx.coroutines.currentCoroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

internal class LocationRepository(
    private val cacheDao: CacheBlobDao,
    private val supabase: SupabaseDataSource,
    cacheDatabase: CacheDatabase,
) : SyncRepository(cacheDatabase) {

    override val channelName = "location"

    override suspend fun fetchRemote(companyId: Uuid, timestamp: Instant?, lastId: String?): OperationResult {
        // lastId is the string id of the last row from the previous page, and a null lastId stays
        // null.
        val parsedId = lastId?.let { UuidParser.parse(it) }
        // threshold comes from SyncRepository and is passed through unchanged.
        val outcome = supabase.fetchLocations(companyId, timestamp, parsedId, threshold)
        val result = outcome.map { dtos -> partition(dtos) }

        return when (result) {
            is SyncOutcome.Success -> {
                val action = result.value
                // With an action queue in the context the cache writes are queued instead of run here.
                val queue = currentCoroutineContext()[ActionQueue]
                if (queue != null) {
                    queue.enqueue {
                        cacheDao.saveLocations(action.data.updated)
                        cacheDao.deleteLocations(action.data.deleted)
                    }
                    // rowCount is the number of fetched rows, which equals the updated count plus
                    // the deleted count.
                    OperationResult.Success(action.rowCount, action.mostRecentTime, action.mostRecentId?.toString())
                } else run {
                    val elapsedContext = currentCoroutineContext()[ElapsedTimeContext]
                    // Only the save and delete calls are timed, and the time is stored only when
                    // an ElapsedTimeContext is present.
                    val time = TimeSource.Monotonic.markNow()
                    cacheDao.saveLocations(action.data.updated)
                    cacheDao.deleteLocations(action.data.deleted)
                    val count = action.data.updated.size.plus(action.data.deleted.size)
                    elapsedContext?.elapsed = time.elapsedNow()
                    OperationResult.Success(count, action.mostRecentTime, action.mostRecentId?.toString())
                }
            }

            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }

    /**
     * For rows A (deletedAt null), B (deletedAt set) and C (deletedAt null), updated is [A, C] and
     * deleted is [B's id]; the cursor is C's modifiedAt and id, and the count is 3.
     */
    private fun partition(dtos: List<LocationDTO>): FetchResult<LocationResult> {
        val lastDto = dtos.lastOrNull()
        val mapped = dtos.partition { it.deletedAt != null }
        val data = LocationResult(
            mapped.second.map { fromDto(it) },
            mapped.first.map { LocationId(it.id) },
        )

        // The cursor follows list order, so an empty page gives null cursor values and a count of
        // 0.
        val lastId = lastDto?.id
        val lastModifiedAt = lastDto?.modifiedAt
        return FetchResult(data, lastModifiedAt, lastId, dtos.size)
    }
}
