/*
 * Fetches one page of pictures for an account from the remote API and stores them in the local
 * cache database. It reports the row count and the paging cursor to the sync base class.
 * fetchRemote turns the DTOs into a FetchResult through buildSyncBatch. It then either hands the
 * DAO write to an ActionQueue found in the coroutine context or writes at once and records the
 * write time in ElapsedTimeContext. Remote outcomes are translated into OperationResult values for
 * the caller.
 */
package com.dortano.offline.data.picture

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PictureDTO
import com.dortano.core.network.supabase.SupabasePictureApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.PictureDao
import com.dortano.offline.database.cache.model.PictureEntity
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

/**
 * Sync operation for pictures.
 */
@Inject
class PictureSyncOperation(
    private val dao: PictureDao,
    private val remoteApi: SupabasePictureApi,
    cacheDb: CacheDatabase
) : SyncRepository(cacheDb) {

    override val channelName = "picture"

    override suspend fun fetchRemote(
        accountId: Uuid,
        modifiedSince: Instant?,
        afterId: String?
    ): OperationResult {
        // The DTOs are converted into a batch before branching, so both write paths use the same
        // entities and cursor.
        val result = remoteApi.fetchPictures(accountId, modifiedSince, afterId, threshold).map {
            buildSyncBatch(it)
        }
        return when (result) {
            is SyncOutcome.Success -> {
                val actionQueue = coroutineContext[ActionQueue.Key]
                if (actionQueue != null) {
                    val batch = result.value
                    // Inside an action queue the write is handed over to the queue.
                    actionQueue.enqueue {
                        dao.savePictures(batch.data)
                    }
                    // Success is returned before the queued write has run, so the count and cursor
                    // describe data that is not yet saved.
                    OperationResult.Success(batch.rowCount, batch.mostRecentTime, batch.mostRecentId?.toString())
                } else {
                    val tracker = coroutineContext[ElapsedTimeContext.Key]
                    // Only the DAO write is timed; the network fetch above is excluded from the
                    // elapsed value.
                    val mark = TimeSource.Monotonic.markNow()
                    val entities = result.value.data
                    dao.savePictures(entities)
                    val count = entities.size
                    tracker?.elapsed = mark.elapsedNow()
                    OperationResult.Success(count, result.value.mostRecentTime, result.value.mostRecentId?.toString())
                }
            }
            // An empty outcome is reported as a network error, not as a page with zero rows.
            SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(result.message, result.retryable)
        }
    }

    private fun buildSyncBatch(entities: List<PictureDTO>): FetchResult<List<PictureEntity>> {
        // The cursor comes from the last DTO, so it depends on the API's ordering. With three
        // rows, the third's modifiedAt and key are used. An empty list gives a null time and id
        // and a count of 0.
        val lastEntity = entities.lastOrNull()
        val entityList = entities.map {
            toEntity(it)
        }
        return FetchResult(
            data = entityList,
            mostRecentTime = lastEntity?.modifiedAt,
            mostRecentId = lastEntity?.key,
            rowCount = entities.size
        )
    }
}
