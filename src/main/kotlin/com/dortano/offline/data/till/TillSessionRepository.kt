/*
 * Fetches till sessions for a scope from the remote API and turns the outcome into an
 * OperationResult for SyncRepository. fetchRemote converts the DTOs through buildSnapshot first,
 * then maps the Empty, Failure and Success outcomes, and only Success touches the cache. The
 * reported count and cursor always come from the snapshot.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.TillCountApi
import com.dortano.core.network.model.TillSessionDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.TillSessionDao
import com.dortano.offline.database.cache.model.TillSessionEntity
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

/**
 * Keeps the till_session cache in sync with the server.
 *
 * When an [ActionQueue] is present in the coroutine context, [fetchRemote] enqueues a
 * [StoreSessionsLambda] on it for the cache write. Otherwise the write runs inline and its
 * duration is reported to the [ElapsedTimeContext], if any.
 */
class TillSessionRepository(
    internal val cacheDao: TillSessionDao,
    private val remoteSource: TillCountApi,
    database: CacheDatabase
) : SyncRepository(database) {

    override val channelName = "till_session"

    override suspend fun fetchRemote(
        scopeId: Uuid,
        since: Instant?,
        cursorId: String?
    ): OperationResult {
        // A null cursor stays null, so the request then carries no cursor.
        val cursorUuid = cursorId?.let { UuidParser.parse(it) }

        // Mapping happens before branching, so both write paths read one snapshot. Empty becomes
        // NetworkError, and Failure keeps its message and retryable flag.
        return when (val outcome = remoteSource.fetchSessions(scopeId, since, cursorUuid, threshold)
            .map { sessions -> buildSnapshot(sessions) }) {
            is SyncOutcome.Empty ->
                OperationResult.NetworkError
            is SyncOutcome.Failure ->
                OperationResult.ServerError(outcome.message, outcome.retryable)
            is SyncOutcome.Success -> {
                // Looked up on every call, so the caller's context decides whether this repository
                // defers the write or runs it inline.
                val queue = coroutineContext[ActionQueue.Key]
                if (queue != null) {
                    // The cache write is handed to the queue instead of running here.
                    queue.enqueue(StoreSessionsLambda(outcome.value, this@TillSessionRepository))
                    // Success is returned before the queued write runs, so the count and cursor
                    // describe the fetched rows, not the stored ones.
                    OperationResult.Success(
                        outcome.value.rowCount,
                        outcome.value.mostRecentTime,
                        outcome.value.mostRecentId?.toString()
                    )
                } else {
                    val elapsedCtx = coroutineContext[ElapsedTimeContext.Key]
                    val t0 = TimeSource.Monotonic.markNow()
                    val entities = outcome.value.data
                    cacheDao.insertAll(entities)
                    // Only the insertAll duration is recorded, not the network fetch.
                    elapsedCtx?.elapsed = t0.elapsedNow()
                    // Equals rowCount, since map keeps the list length.
                    OperationResult.Success(
                        entities.size,
                        outcome.value.mostRecentTime,
                        outcome.value.mostRecentId?.toString()
                    )
                }
            }
        }
    }

    private fun buildSnapshot(
        sessions: List<TillSessionDTO>
    ): FetchResult<List<TillSessionEntity>> {
        // The cursor comes from the last element in the API's order, not from the largest
        // modifiedAt. With three sessions, it is the third one's time and id; an empty list yields
        // nulls and a count of 0.
        val mostRecent = sessions.lastOrNull()
        return FetchResult(
            data = sessions.map { it.toEntity() },
            mostRecentTime = mostRecent?.modifiedAt,
            mostRecentId = mostRecent?.id?.uuid,
            rowCount = sessions.size
        )
    }
}
