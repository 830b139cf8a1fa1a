/*
 * Pulls price-list changes from a remote source and applies them to a local cache. fetchRemote
 * requests rows past a pointer, time limit and start id. toSnapshot splits those rows into upserts
 * and deletions and takes the next cursor from the last row. fetchRemote then writes the changes
 * itself or passes the writes to an action queue found in the coroutine context, and it reports
 * the outcome as an OperationResult.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PriceListDTO
import com.dortano.core.network.supabase.SupabaseRemoteSource
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.PriceListDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class PriceListRepository2(
    private val cache: PriceListDao,
    private val remoteSource: SupabaseRemoteSource,
    database: CacheDatabase,
) : SyncRepository(database) {

    override val channelName: String = "price_list"

    /**
     * The startId string is parsed to a Uuid before the call, and a null startId stays null.
     */
    override suspend fun fetchRemote(
        pointer: Uuid,
        limit: Instant?,
        startId: String?,
    ): OperationResult {
        return remoteSource
            .fetchChanges(pointer, limit, startId?.let { UuidParser.parse(it) }, threshold)
            .map { toSnapshot(it) }
            .let { outcome ->
                when (outcome) {
                    is SyncOutcome.Success -> {
                        val queue = coroutineContext[ActionQueue]
                        if (queue != null) {
                            // An action queue in the context takes over the cache writes.
                            val fetched = outcome.value
                            // The upsert and delete run later inside the queue, so success here
                            // does not mean the cache has changed yet.
                            queue.enqueue {
                                val changes = fetched.data
                                cache.upsertPriceLists(changes.updated)
                                cache.deletePriceLists(changes.deleted)
                            }
                            OperationResult.Success(
                                fetched.rowCount,
                                fetched.mostRecentTime,
                                fetched.mostRecentId?.toString()
                            )
                        } else {
                            val timing = coroutineContext[ElapsedTimeContext]
                            // Only the cache writes are timed, and the elapsed time is stored only
                            // when an ElapsedTimeContext is present.
                            val mark = TimeSource.Monotonic.markNow()
                            val changes = outcome.value.data
                            cache.upsertPriceLists(changes.updated)
                            cache.deletePriceLists(changes.deleted)
                            // Because partition puts each row in exactly one list, this sum equals
                            // the fetched row count: 2 updated plus 1 deleted gives 3.
                            val count = changes.updated.size + changes.deleted.size
                            timing?.elapsed = mark.elapsedNow()
                            OperationResult.Success(
                                count,
                                outcome.value.mostRecentTime,
                                outcome.value.mostRecentId?.toString()
                            )
                        }
                    }

                    is SyncOutcome.Empty -> OperationResult.NetworkError

                    is SyncOutcome.Failure -> OperationResult.ServerError(
                        message = outcome.message,
                        retryable = outcome.retryable
                    )
                }
            }
    }

    private fun toSnapshot(list: List<PriceListDTO>): FetchResult<PriceListChanges> {
        val endItem = list.lastOrNull()
        // Rows with any deletedAt value keep only their id, and the rest become entities. For
        // three rows where only the last is deleted, the cursor still comes from that deleted row.
        val (deleted, updated) = list.partition { it.deletedAt != null }
        val updatedList = updated.map { it.toPriceListEntity() }
        val deletedIds = deleted.map { it.id }

        // An empty list yields empty changes, rowCount 0 and null cursor fields.
        return FetchResult(
            data = PriceListChanges(updated = updatedList, deleted = deletedIds),
            mostRecentTime = endItem?.modifiedAt,
            mostRecentId = endItem?.id?.uuid,
            rowCount = list.size,
        )
    }
}
