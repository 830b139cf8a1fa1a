/*
 * Pulls device-to-station bindings for an account from the remote API, resuming after a cursor of
 * last modified time and id, and stores them in the local cache. The fetched DTO list is first
 * turned into a snapshot holding the entities plus the next cursor. The cache insert then either
 * runs through an ActionQueue found in the coroutine context or runs directly.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.DeviceStationBindingDTO
import com.dortano.core.network.supabase.SupabaseBindingApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheAssetDao
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class DeviceStationBindingSync(
    private val dao: CacheAssetDao,
    private val remote: SupabaseBindingApi,
    cacheDatabase: CacheDatabase,
) : SyncRepository(cacheDatabase) {

    override val channelName = "device_station_binding"

    /**
     * Returns the row count and the last row's time and id as the next cursor. An Empty outcome
     * maps to NetworkError, and a Failure keeps its message and retryable flag in a ServerError.
     */
    override suspend fun fetchRemote(accountId: Uuid, lastModified: Instant?, lastId: String?): OperationResult {
        // A null lastId stays null and is passed to the fetch unparsed.
        val parsedId = lastId?.let { UuidParser.parse(it) }
        return when (val result = remote.fetch(accountId, lastModified, parsedId, threshold).map { it.toSnapshot() }) {
            is SyncOutcome.Success -> {
                // With an ActionQueue in the caller's context the insert is only enqueued, so this
                // success can be returned before the rows are written.
                coroutineContext[ActionQueue]?.let { queue ->
                    val snapshot = result.value
                    queue.enqueue { dao.insertAll(snapshot.data) }
                    OperationResult.Success(
                        changeCount = result.value.rowCount,
                        mostRecentTime = result.value.mostRecentTime,
                        mostRecentId = result.value.mostRecentId?.toString()
                    )
                } ?: run {
                    // If no queue, perform directly but still track elapsed time manually
                    val elapsedHolder = coroutineContext[ElapsedTimeContext]
                    // The timer covers only the local insert, not the remote fetch.
                    val start = TimeSource.Monotonic.markNow()

                    val result = result.value
                    val entities = result.data
                    dao.insertAll(entities)
                    // Elapsed time is recorded only when an ElapsedTimeContext is present.
                    elapsedHolder?.elapsed = start.elapsedNow()

                    OperationResult.Success(
                        changeCount = entities.size,
                        mostRecentTime = result.mostRecentTime,
                        mostRecentId = result.mostRecentId?.toString()
                    )
                }
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }
    /**
     * The cursor comes from the list's last element. For example, three rows give rowCount 3 and
     * the third row's modifiedAt and id. An empty list gives a null time and id and rowCount 0.
     */
    private fun List<DeviceStationBindingDTO>.toSnapshot(): FetchResult<List<DeviceStationBindingEntity>> {
        val latest = lastOrNull()

        val entities = map { it.toEntity() }

        return FetchResult(
            data = entities,
            mostRecentTime = latest?.modifiedAt,
            mostRecentId = latest?.id?.uuid,
            rowCount = size
        )
    }
}
