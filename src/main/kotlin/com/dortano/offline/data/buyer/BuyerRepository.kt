/*
 * Fetches a page of buyer rows for one account from Supabase and upserts them into the local
 * cache. fetchRemote reads after a time and id cursor, maps the page to entities plus the cursor
 * of its last row, then either hands the upsert to an ActionQueue from the coroutine context or
 * runs and times it at once.
 */
package com.dortano.offline.data.buyer

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.BuyerDTO
import com.dortano.core.network.supabase.SupabaseClient
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheHandleDao
import com.dortano.offline.database.cache.model.BuyerEntity
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class BuyerRepository @Inject constructor(
    private val buyerDao: CacheHandleDao,
    private val supabase: SupabaseClient,
    private val database: CacheDatabase
) : SyncRepository(database) {
    override val channelName = "buyer"

    override suspend fun fetchRemote(
        accountId: Uuid,
        since: Instant?,
        lastId: String?
    ): OperationResult {
        // lastId arrives as a String, the form this method returns its cursor in, and is parsed
        // back to a Uuid; threshold is inherited from SyncRepository.
        return when (val result = supabase.fetch<BuyerDTO>(
            accountId = accountId,
            since = since,
            lastId = lastId?.let { UuidParser.parse(it) },
            threshold = threshold
        ).map { it.mapBatch() }) {
            is SyncOutcome.Success -> {
                val batch = result.value

                // With an action queue in the context the upsert is handed to it; otherwise it runs here and is timed
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    // The upsert is passed only as a lambda, so when it runs is up to the queue;
                    // the count reported is rowCount, the number of rows fetched.
                    queue.enqueue {
                        buyerDao.upsert(batch.data)
                    }
                    OperationResult.Success(
                        batch.rowCount,
                        batch.mostRecentTime,
                        batch.mostRecentId?.toString()
                    )
                } else {
                    val metrics = coroutineContext[ElapsedTimeContext]
                    // Timing starts after the fetch has finished, so elapsed covers only the
                    // database upsert, not the network call.
                    val start = TimeSource.Monotonic.markNow()
                    val buyers = batch.data
                    buyerDao.upsert(buyers)
                    // Matches batch.rowCount, because mapBatch turns each DTO into exactly one
                    // entity.
                    val newUpsertCount = buyers.size
                    metrics?.elapsed = start.elapsedNow()

                    OperationResult.Success(
                        newUpsertCount,
                        batch.mostRecentTime,
                        batch.mostRecentId?.toString()
                    )
                }
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }

    /**
     * The cursor comes from whichever row is last in the returned list: for a page of 3 buyers,
     * rowCount is 3 and mostRecentTime and mostRecentId come from the third. An empty page gives
     * rowCount 0 and null cursor fields.
     */
    private fun List<BuyerDTO>.mapBatch(): FetchResult<List<BuyerEntity>> {
        val last = this.lastOrNull()
        return FetchResult(
            data = this.map { BuyerMapper.fromDto(it) },
            mostRecentTime = last?.modifiedAt,
            mostRecentId = last?.id?.uuid,
            rowCount = this.size
        )
    }
}
