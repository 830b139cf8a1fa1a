/*
 * Pulls a page of commodity changes from the remote API after a cursor and applies it to the local
 * cache as inserts and deletions. fetchRemote calls the API, converts the returned DTO list with
 * toBatch, then either hands the writes to an ActionQueue found in the coroutine context or writes
 * them at once and records the elapsed time. A success result carries a row count plus the last
 * item's modification time and id, stringified, as the next cursor.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.CommodityId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.CommodityApi
import com.dortano.core.network.model.CommodityDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheKeyDao
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class CommoditySync(
    private val dao: CacheKeyDao,
    private val api: CommodityApi,
    db: CacheDatabase
) : SyncRepository(db) {

    override val channelName = "commodity"

    override suspend fun fetchRemote(id: Uuid, after: Instant?, afterId: String?): OperationResult {
        val outcome = api
            .fetch(
                id,
                after,
                afterId?.let { UuidParser.parse(it) },
                threshold
            )
            .map { it.toBatch() }
        return when (outcome) {
            is SyncOutcome.Success -> {
                // A surrounding action queue runs the write itself; otherwise it is written and timed here.
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    val result = outcome.value
                    queue.enqueue {
                        dao.insertAll(result.data.updated)
                        dao.deleteByIds(result.data.deleted)
                    }
                    // rowCount is the full page size set in toBatch, so it counts deleted as well
                    // as updated DTOs.
                    OperationResult.Success(result.rowCount, result.mostRecentTime, result.mostRecentId?.toString())
                } else {
                    val timer = coroutineContext[ElapsedTimeContext]
                    val mark = TimeSource.Monotonic.markNow()
                    val data = outcome.value.data
                    dao.insertAll(data.updated)
                    dao.deleteByIds(data.deleted)
                    // Equals the page size, since partition puts every DTO into exactly one of the
                    // two lists.
                    val count = data.updated.size + data.deleted.size
                    timer?.elapsed = mark.elapsedNow()
                    OperationResult.Success(count, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString())
                }
            }
            // An empty outcome is reported as a network error, not as a zero-row success.
            SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
    }

    private fun List<CommodityDTO>.toBatch(): FetchResult<CommodityResult> {
        // The cursor comes from the last element in list order, and on an empty list both time and
        // id are null.
        val latest = lastOrNull()
        // A non-null deletedAt marks a deletion, so 5 DTOs with 2 deleted give 3 entities to
        // insert and 2 ids to delete.
        val (deletedDtos, updatedDtos) = partition { it.deletedAt != null }
        val updated = updatedDtos.map(CommodityMapper::dtoToEntity)
        val deleted = deletedDtos.map { CommodityId(it.id) }
        val batch = CommodityResult(updated, deleted)
        return FetchResult(batch, latest?.modifiedAt, latest?.id, size)
    }
}
