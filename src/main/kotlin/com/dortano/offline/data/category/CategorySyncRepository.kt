/*
 * Pulls changed categories for an account from the remote API and applies them to the local cache.
 * fetchRemote asks for items after a timestamp and id, and buildResult splits the returned list
 * into entities to upsert and ids to delete. The API outcome is then mapped to an OperationResult.
 * If the coroutine context carries an ActionQueue, the cache writes are put into that queue;
 * otherwise they run at once and their duration goes to any ElapsedTimeContext.
 */
package com.dortano.offline.data.category

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.CategoryApi
import com.dortano.core.network.model.CategoryDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheZoneDao
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class CategorySyncRepository @Inject internal constructor(private val categoryDao: CacheZoneDao, private val api: CategoryApi, db: CacheDatabase) : SyncRepository(db) {
    override val channelName = "category"

    override suspend fun fetchRemote(
        accountId: Uuid,
        timeStamp: Instant?,
        modelId: String?
    ) = api.getCategories(accountId, timeStamp, modelId?.let(UuidParser::parse), threshold).map(::buildResult).run {
        return@run when (this) {
            is SyncOutcome.Empty -> {
                // An empty outcome is reported as a network error, not as a sync with zero rows.
                OperationResult.NetworkError
            }

            is SyncOutcome.Failure -> {
                // The server's message and retryable flag pass through unchanged.
                OperationResult.ServerError(message, retryable)
            }

            is SyncOutcome.Success -> {
                val syncResult = value
                val actionQueue = coroutineContext[ActionQueue.Key]
                if (actionQueue != null) {

                    // The block runs when the queue runs it, not before this method returns;
                    // inserts still come before deletes.
                    actionQueue.enqueue {
                        val (updated, deleted) = syncResult.data
                        categoryDao.insertAll(updated)
                        categoryDao.deleteByIds(deleted)
                    }
                    OperationResult.Success(
                        syncResult.rowCount,
                        syncResult.mostRecentTime,
                        syncResult.mostRecentId?.toString()
                    )
                } else {
                    // Only the cache writes below are timed.
                    val elapsedMark = TimeSource.Monotonic.markNow()
                    val (updated, deleted) = syncResult.data
                    categoryDao.insertAll(updated)
                    categoryDao.deleteByIds(deleted)
                    coroutineContext[ElapsedTimeContext.Key]?.elapsed = elapsedMark.elapsedNow()
                    // This equals the fetched list size, because partition puts each DTO in
                    // exactly one list.
                    OperationResult.Success(
                        updated.size + deleted.size,
                        syncResult.mostRecentTime,
                        syncResult.mostRecentId?.toString()
                    )
                }

            }
        }
    }


    private companion object {

        inline fun buildResult(categorySyncResult: List<CategoryDTO>): FetchResult<CategoryResult> {
            // For an empty list, the reported time and id are both null.
            val lastItem = categorySyncResult.lastOrNull()
            // Items with deletedAt set go to the first list, so toEntity only sees live items and
            // its check holds.
            val (deleted, updated) = categorySyncResult.partition { it.deletedAt != null }
            val updatedEntities = updated.map(::toEntity)
            val deletedIds = deleted.map { it.id }
            return FetchResult(
                CategoryResult(
                    updatedEntities,
                    deletedIds
                ),
                lastItem?.modifiedAt,
                lastItem?.id?.uuid,
                categorySyncResult.size
            )
        }
    }
}
