/*
 * Syncs one account's carriers from the Supabase API into the local cache. fetchRemote sends a
 * time-and-id cursor, turns the returned DTOs into entities along with the last row's time and id,
 * and maps the outcome to an OperationResult. On success, the upsert either goes onto an
 * ActionQueue found in the coroutine context, to run later, or runs at once with its duration
 * written to any ElapsedTimeContext.
 */
package com.dortano.offline.data.carrier

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.CarrierDTO
import com.dortano.core.network.supabase.SupabaseCarrierApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheQueryDao
import com.dortano.offline.database.cache.model.CarrierEntity
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

internal class CarrierRepository(
    private val carrierDao: CacheQueryDao,
    private val supabaseApi: SupabaseCarrierApi,
    cacheDb: CacheDatabase
) : SyncRepository(cacheDb) {

    private val key = "carrier"

    override val channelName: String = key

    override suspend fun fetchRemote(
        accountId: Uuid,
        startTime: Instant?,
        startId: String?
    ): OperationResult {
        // A null startId gives a null UUID, so the fetch runs with no id cursor.
        val startUuid = startId?.let { UuidParser.parse(it) }
        return supabaseApi.fetchCarriers(accountId, startTime, startUuid, threshold)
            .map { dtos -> dtos.toSyncResult() }
            .let { outcome ->
                when (outcome) {
                    is SyncOutcome.Empty -> OperationResult.NetworkError
                    is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
                    is SyncOutcome.Success -> {
                        // The presence of a queue picks the branch: with a queue, the cache write
                        // is deferred and the count returned is the fetched row count, not rows
                        // written.
                        val queue = coroutineContext[ActionQueue.Key]
                        if (queue != null) {
                            // Hand the write to the surrounding queue instead of writing now.
                            queue.enqueue { carrierDao.upsert(outcome.value.data) }
                            OperationResult.Success(
                                outcome.value.rowCount,
                                outcome.value.mostRecentTime,
                                outcome.value.mostRecentId?.toString()
                            )
                        } else {
                            // Only the upsert itself is timed; without an ElapsedTimeContext the
                            // measurement is dropped.
                            val ctx   = coroutineContext[ElapsedTimeContext.Key]
                            val mark  = TimeSource.Monotonic.markNow()
                            val entities = outcome.value.data
                            carrierDao.upsert(entities)
                            ctx?.elapsed = mark.elapsedNow()
                            OperationResult.Success(
                                entities.size,
                                outcome.value.mostRecentTime,
                                outcome.value.mostRecentId?.toString()
                            )
                        }
                    }
                }
            }
    }

    private fun List<CarrierDTO>.toSyncResult(): FetchResult<List<CarrierEntity>> {
        // The last DTO in response order supplies the next cursor; an empty list gives a null time
        // and id and a rowCount of 0.
        val last = lastOrNull()
        return FetchResult(
            data              = map { CarrierMapper.toEntity(it) },
            mostRecentTime    = last?.modifiedAt,
            mostRecentId      = last?.id?.uuid,
            rowCount          = size
        )
    }

}
