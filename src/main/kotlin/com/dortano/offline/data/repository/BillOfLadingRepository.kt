/*
 * Fetches an account's bill-of-lading shipments from the remote API, starting from a time and id
 * cursor, maps them to cache entities and stores them in the local shipment cache. The cache write
 * runs at once, or is handed to an ActionQueue if the calling coroutine's context holds one. The
 * result reports the row count and the cursor for the next fetch.
 */
package com.dortano.offline.data.repository

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.supabase.SupabaseShipmentApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.ShipmentDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class BillOfLadingRepository(
    private val cacheDao: ShipmentDao,
    private val remoteApi: SupabaseShipmentApi,
    cacheDatabase: CacheDatabase
) : SyncRepository(cacheDatabase) {

    private val type = "bill_of_lading"

    override val channelName: String = type

    override suspend fun fetchRemote(
        accountId: Uuid,
        since: Instant?,
        lastId: String?
    ): OperationResult {
        val result = safeApiCall {
            // A null lastId stays null; otherwise the string is parsed into a Uuid before the
            // call.
            val items = remoteApi.fetchShipments(accountId, since, lastId?.let { UuidParser.parse(it) }, threshold)
            // The last returned item supplies the next cursor, so an empty list leaves both cursor
            // fields null.
            val lastItem = items.lastOrNull()
            FetchResult(
                data = items.map { ShipmentMapper.toEntity(it) },
                mostRecentTime = lastItem?.modifiedAt,
                mostRecentId = lastItem?.id,
                rowCount = items.size
            )
        }
        return when (result) {
            is SyncOutcome.Empty -> {
                // An Empty outcome is reported as a network error, not as an empty success.
                OperationResult.NetworkError 
            }
            is SyncOutcome.Failure -> {
                OperationResult.ServerError(result.message, result.retryable)
            }
            is SyncOutcome.Success -> {
                val fr = result.value
                val queue = coroutineContext[ActionQueue.Key]
                if (queue != null) {
                    // Defer the cache write to the surrounding action queue
                    queue.enqueue {
                        cacheDao.insertAll(fr.data)
                        fr.data.size
                    }
                    // The insert has not run yet, so changeCount uses the fetched rowCount.
                    // Because map keeps one entity per item, this equals data.size.
                    OperationResult.Success(
                        changeCount = fr.rowCount,
                        mostRecentTime = fr.mostRecentTime,
                        mostRecentId = fr.mostRecentId?.toString()
                    )
                } else {
                    // Write right away and report how long the insert took
                    val tracker = coroutineContext[ElapsedTimeContext.Key]
                    val mark = TimeSource.Monotonic.markNow()
                    cacheDao.insertAll(fr.data)
                    // If no ElapsedTimeContext is present, the measured time is dropped.
                    tracker?.elapsed = mark.elapsedNow()
                    OperationResult.Success(
                        changeCount = fr.data.size,
                        mostRecentTime = fr.mostRecentTime,
                        mostRecentId = fr.mostRecentId?.toString()
                    )
                }
            }
        }
    }
}
