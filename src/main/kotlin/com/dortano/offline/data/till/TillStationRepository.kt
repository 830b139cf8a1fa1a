/*
 * Fetches till station rows from a remote API for an account, optionally narrowed to one store and
 * a since time, and stores them in the local cache table. fetchRemote calls the API and converts
 * the returned DTOs with toFetchResult. If an ActionQueue is in the coroutine context, the insert
 * is handed to that queue; otherwise it runs at once. The result reports a row count plus the
 * modified time and id of the last row in the list.
 */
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
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.TillStationDao
import com.dortano.offline.database.cache.model.TillStationEntity
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

internal class TillStationSync(
    private val dao: TillStationDao,
    private val api: SupabaseTillStationApi,
    database: CacheDatabase,
) : SyncRepository(database) {

    override val channelName: String = "till_station"

    override suspend fun fetchRemote(
        accountId: Uuid,
        since: Instant?,
        storeIdText: String?,
    ): OperationResult {
        // A null storeIdText leaves storeId null, so the fetch is not limited to one store.
        val storeId = storeIdText?.let { UuidParser.parse(it) }
        val outcome = api.fetchStations(accountId, since, storeId, threshold)
            .map { dtos -> dtos.toFetchResult() }
        return when (outcome) {
            is SyncOutcome.Success -> {
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    // Inside an action queue the cache write runs as part of the queued work.
                    val snapshot = outcome.value
                    queue.enqueue {
                        val rows = snapshot.data
                        dao.insertAll(rows)
                        rows.size
                    }
                    // The count here is snapshot.rowCount, the DTO list size, not a value returned
                    // by the queued insert.
                    OperationResult.Success(
                        snapshot.rowCount,
                        snapshot.mostRecentTime,
                        snapshot.mostRecentId?.toString(),
                    )
                } else {
                    // Only the insert is timed, and elapsed is set only when an ElapsedTimeContext
                    // is present.
                    val timer = coroutineContext[ElapsedTimeContext]
                    val mark = TimeSource.Monotonic.markNow()
                    val rows = outcome.value.data
                    dao.insertAll(rows)
                    val count = rows.size
                    timer?.elapsed = mark.elapsedNow()
                    OperationResult.Success(
                        count,
                        outcome.value.mostRecentTime,
                        outcome.value.mostRecentId?.toString(),
                    )
                }
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
    }

    private fun List<TillStationDTO>.toFetchResult(): FetchResult<List<TillStationEntity>> {
        // On an empty list, mostRecentTime and mostRecentId are null and rowCount is 0.
        val newest = lastOrNull()
        return FetchResult(
            data = map { it.toEntity() },
            mostRecentTime = newest?.modifiedAt,
            mostRecentId = newest?.id?.uuid,
            rowCount = size,
        )
    }
}
