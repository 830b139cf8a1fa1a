/*
 * Fetches one page of tickets for an account from the remote API, converts each DTO to a cache
 * entity and stores the batch in the local cache, reporting the result as an OperationResult. The
 * page's last DTO supplies the most recent time and id returned with the result. If the coroutine
 * context holds an ActionQueue, the cache write is handed to that queue. Otherwise the write runs
 * inline, and its duration goes to any ElapsedTimeContext present.
 */
package com.dortano.offline.data.audit

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.TicketApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.dao.TicketDao
import com.dortano.offline.database.cache.CacheDatabase
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

/**
 * Repository that fetches tickets from the remote API and writes them into the local cache.
 */
class TicketSyncRepository(
    private val dao: TicketDao,
    private val api: TicketApi,
    db: CacheDatabase,
) : SyncRepository(db) {

    /**
     * The same string serves as the channel name below.
     */
    private val type = "ticket"

    override val channelName: String get() = type

    override suspend fun fetchRemote(
        accountId: Uuid,
        since: Instant?,
        cursor: String?,
    ): OperationResult {
        // A null cursor stays null without parsing, and a non-null one is parsed into a Uuid.
        val cursorId = cursor?.let { UuidParser.parse(it) }
        val outcome = api.fetchPage(accountId, since, cursorId, threshold)

        // lastOrNull leaves both markers null for a page with no DTOs, where rowCount is 0.
        val result = outcome.map { dtos ->
            FetchResult(
                data = dtos.map { toEntity(it) },
                mostRecentTime = dtos.lastOrNull()?.modifiedAt,
                mostRecentId = dtos.lastOrNull()?.id?.uuid,
                rowCount = dtos.size,
            )
        }

        // Empty becomes NetworkError, and Failure keeps its message and retryable flag in
        // ServerError.
        return when (result) {
            is SyncOutcome.Success -> {
                val fetched = result.value
                val queue = coroutineContext[ActionQueue.Key]
                if (queue != null) {
                    // An action queue in the context takes over the cache write.
                    queue.enqueue {
                        // The upsert runs only when the queue executes this block, so the result
                        // below reports the fetched row count, not a confirmed write.
                        fetched.data.also { dao.upsertTickets(it) }.size
                    }
                    OperationResult.Success(
                        changeCount = fetched.rowCount,
                        mostRecentTime = fetched.mostRecentTime,
                        mostRecentId = fetched.mostRecentId?.toString(),
                    )
                } else {
                    // Write directly and report the elapsed time, if anyone listens for it.
                    val rowsScope = coroutineContext[ElapsedTimeContext.Key]
                    // The mark is taken after the fetch, so the elapsed time covers only the
                    // upsert.
                    val startedAt = TimeSource.Monotonic.markNow()
                    val upserted =
                        fetched.data.also { dao.upsertTickets(it) }
                            .size
                    rowsScope?.elapsed = startedAt.elapsedNow()
                    OperationResult.Success(
                        changeCount = upserted,
                        mostRecentTime = fetched.mostRecentTime,
                        mostRecentId = fetched.mostRecentId?.toString(),
                    )
                }
            }

            is SyncOutcome.Empty -> OperationResult.NetworkError

            is SyncOutcome.Failure ->
                OperationResult.ServerError(result.message, result.retryable)
        }
    }
}
