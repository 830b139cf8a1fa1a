package com.dortano.offline.data.till

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.TillStationDTO
import com.dortano.core.network.supabase.SupabaseTillStationApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.dao.CacheDatabase2
import com.dortano.offline.database.cache.dao.TillStationDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

internal class TillStationRepository(
    private val dao: TillStationDao,
    private val api: SupabaseTillStationApi,
    database: CacheDatabase2,
) : SyncRepository<TillStationDTO, TillStationCacheEntity>(database) {

    override val channelName: String = "till_station"

    override suspend fun fetchRemote(
        accountId: Uuid,
        since: Instant?,
        storeIdText: String?,
    ): OperationResult {
        // A null store text leaves storeId null and passes it to the API as such.
        val storeId = storeIdText?.let { UuidParser.parse(it) }
        val outcome = api.fetchStations(accountId, since, storeId, batchSize)
            .map { dtos -> dtos.toFetchResult() }
        return when (outcome) {
            is SyncOutcome.Success -> {
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    // Inside an action queue the cache write runs as part of the queued work.
                    val snapshot = outcome.value
                    // In this branch no elapsed time is recorded; the lambda's return value is the
                    // written row count.
                    queue.execute {
                        val rows = snapshot.data
                        dao.replaceAll(rows)
                        rows.size
                    }
                    // rowCount matches rows.size because map keeps the list length, so both
                    // branches report the same count.
                    OperationResult.Fetched(
                        snapshot.rowCount,
                        snapshot.mostRecentTime,
                        snapshot.mostRecentId?.toString(),
                    )
                } else {
                    val timer = coroutineContext[ElapsedTimeContext]
                    // The mark is taken after the fetch, so only the cache write is timed. With no
                    // ElapsedTimeContext in scope, nothing is recorded.
                    val mark = TimeSource.Monotonic.markNow()
                    val rows = outcome.value.data
                    dao.replaceAll(rows)
                    val count = rows.size
                    timer?.record(mark.elapsedNow())
                    OperationResult.Fetched(
                        count,
                        outcome.value.mostRecentTime,
                        outcome.value.mostRecentId?.toString(),
                    )
                }
            }
            is SyncOutcome.Unchanged -> OperationResult.Unchanged
            is SyncOutcome.Failure -> OperationResult.Failed(outcome.error, outcome.message)
        }
    }

    private fun List<TillStationDTO>.toFetchResult(): FetchResult<TillStationCacheEntity> {
        // The sync cursor comes from the last row of the batch, not from the largest modifiedAt,
        // so it depends on the order the API returns. An empty batch gives a null time and id.
        val newest = lastOrNull()
        return FetchResult(
            data = map { it.toEntity() },
            mostRecentTime = newest?.modifiedAt,
            mostRecentId = newest?.id,
            rowCount = size,
        )
    }
}
