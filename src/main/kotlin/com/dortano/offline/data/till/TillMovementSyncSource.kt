/*
 * Pulls till movements for one account from the server, starting at a time and id cursor, and
 * writes them to the local cache. fetchRemote calls the API and turns the returned list into a
 * snapshot that holds the entities and the cursor of the last row. It then either hands the insert
 * to an ActionQueue found in the coroutine context or runs and times the insert itself. Each API
 * outcome becomes an OperationResult value.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.TillCountApi
import com.dortano.core.network.model.TillMovementDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.TillMovementDao
import com.dortano.offline.database.cache.model.TillMovementEntity
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class TillMovementSyncSource(
    private val cacheDao: TillMovementDao,
    private val api: TillCountApi,
    cacheDb: CacheDatabase,
) : SyncRepository(cacheDb) {
    override val channelName = "till_movement"

    override suspend fun fetchRemote(
        accountId: Uuid,
        from: Instant?,
        cursorId: String?,
    ): OperationResult {
        // A string cursor is parsed back into a UUID before the call, and a null cursor stays
        // null.
        val outcome = api
            .fetchMovements(accountId, from, cursorId?.let(UuidParser::parse), threshold)
            .map { it.toSnapshot() }

        return when (outcome) {
            is SyncOutcome.Success -> {
                val snapshot = outcome.value

                // With an action queue in the context, the write is handed to the queue.
                val queue = coroutineContext[ActionQueue.Key]
                // On this path the insert block is handed off rather than run here, and no elapsed
                // time is recorded.
                if (queue != null) {
                    queue.enqueue {
                        cacheDao.insertAll(snapshot.data)
                    }
                    return OperationResult.Success(
                        changeCount = snapshot.rowCount,
                        mostRecentTime = snapshot.mostRecentTime,
                        mostRecentId = snapshot.mostRecentId?.toString(),
                    )
                }

                val ctx = coroutineContext[ElapsedTimeContext.Key]
                val start = TimeSource.Monotonic.markNow()
                val entities = snapshot.data
                cacheDao.insertAll(entities)
                // Only the insert is timed, and the elapsed time is kept only when an
                // ElapsedTimeContext is present.
                ctx?.elapsed = start.elapsedNow()

                OperationResult.Success(
                    changeCount = entities.size,
                    mostRecentTime = snapshot.mostRecentTime,
                    mostRecentId = snapshot.mostRecentId?.toString(),
                )
            }

            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(
                message = outcome.message,
                retryable = outcome.retryable,
            )
        }
    }

    /**
     * The cursor comes from the last element in the order received. An empty page gives a null
     * time and id and a rowCount of 0. rowCount always equals the entity count, because each DTO
     * maps to exactly one entity.
     */
    private fun List<TillMovementDTO>.toSnapshot(): FetchResult<List<TillMovementEntity>> {
        val last = lastOrNull()
        return FetchResult(
            data = map(TillMovementDTO::toEntity),
            mostRecentTime = last?.createdAt,
            mostRecentId = last?.id?.uuid,
            rowCount = this.size,
        )
    }
}
