/*
 * Fetches one page of item changes from the remote service, starting from a time and id cursor. It
 * splits the page into cache inserts and deletions by id, then applies them to the item cache. If
 * the coroutine context carries an ActionQueue, the write is wrapped in ItemSyncLambda and left to
 * the queue. Otherwise it runs at once, and its duration goes into an ElapsedTimeContext when one
 * is present. Either way, the caller gets the last row's modifiedAt and id as the next cursor.
 */
package com.dortano.offline.data.flow

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.ItemId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.ItemDTO
import com.dortano.core.network.supabase.SupabaseItemService
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.CacheDatabase
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

/**
 * Item repository: fetches remote item changes and applies them to the local cache.
 */
class ItemSyncRepository(
    private val itemDao: CacheItemDao,
    private val api: SupabaseItemService,
    cacheDb: CacheDatabase,
) : SyncRepository(cacheDb) {

    override val channelName: String = "item"

    private fun buildFetchResult(
        items: List<ItemDTO>
    ): FetchResult<ItemChanges> {
        // The cursor comes from the last row as received, before partitioning, so deleted rows
        // still move it forward. For example, if the third of three rows is deleted, the cursor is
        // that row's time and id, and rowCount is 3.
        val last = items.lastOrNull()
        // Rows with a deletedAt become deletions by id, and the rest are mapped to cache entities
        // for insertion.
        val (deleted, live) = items.partition { it.deletedAt != null }
        return FetchResult(
            data = ItemChanges(
                updates = live.map { toEntity(it) },
                deletes = deleted.map { ItemId(it.id) },
            ),
            mostRecentTime = last?.modifiedAt,
            mostRecentId = last?.id,
            rowCount = items.size,
        )
    }

    /**
     * A non-null afterId is parsed into a UUID before the request, and the page is turned into a
     * FetchResult only on success.
     */
    override suspend fun fetchRemote(
        familyId: Uuid,
        since: Instant?,
        afterId: String?,
    ): OperationResult = when (
        val result = api.fetchItems(familyId, since, afterId?.let { UuidParser.parse(it) }, threshold)
            .map { buildFetchResult(it) }
    ) {
        is SyncOutcome.Success -> {
            val entityChanges = result.value
            val actionQueue = coroutineContext[ActionQueue.Key]
            if (actionQueue != null) {
                // With an action queue in the context, the cache write is handed to the queue.
                actionQueue.enqueue(ItemSyncLambda(this, entityChanges))
                // This path reports the page's rowCount, because no write has happened yet when it
                // returns.
                OperationResult.Success(
                    changeCount = entityChanges.rowCount,
                    mostRecentTime = entityChanges.mostRecentTime,
                    mostRecentId = entityChanges.mostRecentId?.toString(),
                )
            } else {
                val elapsedTime = coroutineContext[ElapsedTimeContext.Key]
                val mark = TimeSource.Monotonic.markNow()
                val changes = entityChanges.data
                // Inserts run before deletes, and the lambda keeps this same order.
                itemDao.insertAll(changes.updates)
                itemDao.deleteByIds(changes.deletes)
                // The partition puts every row into exactly one list, so this sum equals the
                // page's rowCount.
                val rowCount = changes.updates.size + changes.deletes.size
                // The measured time covers only the two DAO calls, not the network fetch.
                elapsedTime?.elapsed = mark.elapsedNow()
                OperationResult.Success(
                    changeCount = rowCount,
                    mostRecentTime = entityChanges.mostRecentTime,
                    mostRecentId = entityChanges.mostRecentId?.toString(),
                )
            }
        }

        is SyncOutcome.Empty -> OperationResult.NetworkError

        is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
    }

    /**
     * Holds the repository and the fetched changes so the queue can run the writes later, reaching
     * itemDao through the enclosing class's private member.
     */
    private class ItemSyncLambda(
        private val repository: ItemSyncRepository,
        private val entityChanges: FetchResult<ItemChanges>
    ): suspend () -> Unit {
        override suspend fun invoke() {

            repository.itemDao.insertAll(entityChanges.data.updates)
            repository.itemDao.deleteByIds(entityChanges.data.deletes)
        }
    }
}
