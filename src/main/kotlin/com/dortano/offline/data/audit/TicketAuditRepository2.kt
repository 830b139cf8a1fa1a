/*
 * Pulls pages of ticket audit records from the remote audit API and writes them into the local
 * cache. fetchRemote turns the cursor into a last-seen id and requests one page after the
 * watermark. It converts each row to a cache entity and keeps the last row's time and id as the
 * next paging position. The cache write goes to an ActionQueue in the coroutine context if there
 * is one, and otherwise runs inline, optionally timed.
 */
package com.dortano.offline.data.audit

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.supabase.SupabaseAuditApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.TicketAuditDao
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

/**
 * The db argument is only passed on to SyncRepository; this class reads and writes through remote
 * and cacheDao.
 */
class TicketAuditSyncRepository(
    private val cacheDao: TicketAuditDao,
    private val remote: SupabaseAuditApi,
    db: CacheDatabase,
) : SyncRepository(db) {

    override val channelName = "ticket_audit"

    override suspend fun fetchRemote(
        scopeId: Uuid,
        watermark: Instant?,
        cursor: String?,
    ): OperationResult {
        // A null cursor means the first page, so no last-seen id is sent and paging starts from
        // the watermark alone.
        val lastId = cursor?.let { UuidParser.parse(it) }

        // threshold, inherited from SyncRepository, is sent as the page size for this request.
        val result = remote.fetchAudits(
            scopeId,
            watermark = watermark,
            lastSeenId = lastId,
            pageSize = threshold,
        )

        return result.map { page ->
            val lastRecord = page.lastOrNull()
            // The last row becomes the resume point: three rows whose last has id X and time T
            // give mostRecentId X, mostRecentTime T and rowCount 3, while an empty page gives
            // nulls and 0.
            FetchResult(
                data = page.map { dtoToEntity(it) },
                mostRecentTime = lastRecord?.modifiedAt,
                mostRecentId = lastRecord?.id?.uuid,
                rowCount = page.size,
            )
        }.let {
            when (it) {
                is SyncOutcome.Success -> {
                    it.value.data.let { entities ->
                        val queue = kotlin.coroutines.coroutineContext[ActionQueue]
                        // With a queue, a Success is returned as soon as the block is enqueued,
                        // and the count the block returns is not used here.
                        if (queue != null) {
                            // Hand the cache write to the surrounding action queue.
                            queue.enqueue {
                                cacheDao.upsertTicketAudits(entities)
                                entities.size
                            }
                            // rowCount is the page size, so it equals the number of entities
                            // handed to the queue.
                            OperationResult.Success(
                                changeCount = it.value.rowCount,
                                mostRecentTime = it.value.mostRecentTime,
                                mostRecentId = it.value.mostRecentId?.toString(),
                            )
                        } else {
                            // Without a queue the upsert runs inline, and its duration is recorded
                            // only when the context carries an ElapsedTimeContext.
                            val ctx = kotlin.coroutines.coroutineContext[ElapsedTimeContext]
                            val startMark = TimeSource.Monotonic.markNow()

                            cacheDao.upsertTicketAudits(entities)
                            val rows = entities.size

                            // The measured time covers only the upsert, not the remote fetch.
                            ctx?.elapsed = startMark.elapsedNow()
                            OperationResult.Success(
                                changeCount = rows,
                                mostRecentTime = it.value.mostRecentTime,
                                mostRecentId = it.value.mostRecentId?.toString(),
                            )
                        }
                    }
                }

                // An Empty outcome is reported as a network error, not as a successful page with
                // zero rows.
                SyncOutcome.Empty -> OperationResult.NetworkError
                is SyncOutcome.Failure -> OperationResult.ServerError(
                    message = it.message,
                    retryable = it.retryable
                )
            }
        }
    }
}
