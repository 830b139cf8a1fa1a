/*
 * Fetches one page of customer changes from the remote API and applies it to the local cache.
 * fetchRemote calls the API with the paging cursor and maps the records through buildSyncResult.
 * It then either enqueues the cache writes on an ActionQueue found in the coroutine context, or
 * runs them at once and records their duration in an ElapsedTimeContext.
 */
package com.dortano.offline.data.customer

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.CustomerId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.CustomerApi
import com.dortano.core.network.model.CustomerDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheAdDao
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class CustomerRepository(
    private val cacheDao: CacheAdDao,
    private val customerApi: CustomerApi,
    database: CacheDatabase,
) : SyncRepository(database) {

    private val entityName: String = "customer"

    override val channelName: String = entityName

    /**
     * lastSeenId is sent as the account id, while the itemId string is parsed into the afterId
     * cursor; a null itemId leaves afterId null.
     */
    override suspend fun fetchRemote(lastSeenId: Uuid, lastSeenAt: Instant?, itemId: String?,): OperationResult {
        val itemId = itemId?.let { UuidParser.parse(it) }
        // The inherited threshold becomes the page limit.
        val fetchThreshold = threshold
        val result = customerApi.fetchCustomers(
            accountId = lastSeenId,
            afterModifiedAt = lastSeenAt,
            afterId = itemId,
            limit = fetchThreshold,
        ).map { records -> buildSyncResult(records) }

        return when (result) {
            is SyncOutcome.Success -> {
                val data = result.value
                val queue = coroutineContext[ActionQueue.Key]
                if (queue != null) {
                    // Cache writes are deferred to the surrounding queue instead of running now.
                    queue.enqueue {
                        // Upserts run before deletes in both branches.
                        cacheDao.upsert(data.data.updated)
                        cacheDao.delete(data.data.deleted)
                    }
                    // Both branches report the same count, because rowCount is records.size and
                    // the updated and deleted lists split those records between them.
                    OperationResult.Success(data.rowCount, data.mostRecentTime, data.mostRecentId?.toString())
                } else {
                    val marker = coroutineContext[ElapsedTimeContext.Key]
                    val start = TimeSource.Monotonic.markNow()
                    cacheDao.upsert(data.data.updated)
                    cacheDao.delete(data.data.deleted)
                    // The timing covers both writes and is stored only when a marker is present in
                    // the context.
                    marker?.elapsed = start.elapsedNow()
                    val count = data.data.updated.size + data.data.deleted.size
                    OperationResult.Success(count, data.mostRecentTime, data.mostRecentId?.toString())
                }

            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }

    private fun buildSyncResult(records: List<CustomerDTO>): FetchResult<CustomerChanges> {
        // For example, three records with one deletedAt set give two upserts, one delete and a
        // rowCount of 3. An empty list gives a null time and id and a rowCount of 0.
        val last = records.lastOrNull()
        val deleted = records.filter { record -> record.deletedAt != null }
        val updated = records.filter { record -> record.deletedAt == null }
        val deleteIds = deleted.map { record -> CustomerId(record.id) }
        val mapped = updated.map { record -> CustomerMapper.toEntity(record) }
        return FetchResult(CustomerChanges(mapped, deleteIds), last?.modifiedAt, last?.id, records.size)
    }
}
