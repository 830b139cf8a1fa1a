/*
 * Pages one table's changes for one account from a remote fetch into a CacheDatabase, resuming
 * from a stored cursor made of a timestamp and a last id. Subclasses supply fetchRemote. Both
 * loadState and syncAccount hold a per-instance mutex while running fetchAndStore, so syncs on one
 * instance never overlap. Each successful batch moves the cursor forward and queues a save of it
 * on an ActionQueue. The queue is shut down before the result returns. An IOException from local
 * storage becomes a non-retryable ServerError.
 */
package com.dortano.offline.data

import co.touchlab.kermit.Logger
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocalStorageError
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.model.SyncEntity
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.postgresChangeFlow
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
abstract class SyncRepository(
    private val remoteSource: CacheDatabase
) : RealtimeFeed {

    /**
     * Lazy, so channelName is read at the first log call and not while this base class is still
     * being constructed.
     */
    protected val logger: Logger by lazy { createLogger(this) }

    // Serializes syncs of this instance.
    private val syncMutex = Mutex()

    /**
     * A batch with fewer changes than this ends paging. With 5000, a batch of 5000 fetches again
     * and a batch of 4999 stops.
     */
    protected open val threshold = 5000

    /**
     * Gets the cursor and primaryKey from the stored entity or from the previous batch; both are
     * null when no cursor is stored. It runs in a context that also holds the batch's
     * ElapsedTimeContext and the save queue.
     */
    abstract suspend fun fetchRemote(
        forAccountId: Uuid,
        cursor: Instant?,
        primaryKey: String?
    ): OperationResult

    /**
     * A LogTagContext, if present in the caller's coroutine context, is marked started and
     * receives progress counts as batches arrive.
     */
    override suspend fun loadState(forAccountId: Uuid): SyncResult = syncMutex.withLock {
        val loadProfileContext = coroutineContext[LogTagContext.Key]
        loadProfileContext?.markStarted()
        fetchAndStore(forAccountId, loadProfileContext)
    }

    suspend fun syncAccount(forAccountId: Uuid): SyncResult = syncMutex.withLock {
        // Same sync as loadState, with no progress reporting.
        fetchAndStore(forAccountId, null)
    }

    private suspend fun fetchAndStore(
        forAccountId: Uuid,
        loadProfileContext: LogTagContext?
    ): SyncResult {
        return try {
            var currentBatch = 0
            // Resumes from the stored entity; null means the first fetch goes out with no cursor.
            var currentEntity = remoteSource.getSyncEntity(forAccountId, this.channelName)
            var cursor: Instant? = currentEntity?.timestamp
            var primaryKey: String? = currentEntity?.lastId

            coroutineScope {
                val saveEntity = ActionQueue(this)
                val result = run {
                    var result: SyncResult = SyncResult.Success
                    // Keeps paging while full batches come back.
                    var shouldRetry = true
                    while (shouldRetry) {
                        logger.v { "fetching data for $channelName (previous: $currentBatch)" }
                        val batchContext = ElapsedTimeContext()
                        val startMark = TimeSource.Monotonic.markNow()
                        val batch: OperationResult = withContext(batchContext + saveEntity) {
                            fetchRemote(forAccountId, cursor, primaryKey)
                        }
                        // Subtracts the time recorded in batchContext from the wall time. For
                        // example, 800 ms total with 300 ms recorded gives 500 ms. A negative
                        // difference is clamped to zero.
                        val elapsed = (startMark.elapsedNow() - batchContext.elapsed)
                            .coerceAtLeast(Duration.ZERO)
                        logger.v { "Fetch result: $batch" }
                        when (batch) {
                            is OperationResult.Success -> {
                                SyncTelemetry.recordBatch(
                                    channelName,
                                    batch.changeCount,
                                    elapsed,
                                    batchContext.elapsed
                                )
                                if (batch.changeCount < threshold) {
                                    shouldRetry = false
                                }
                                val cursorTime = batch.mostRecentTime
                                val cursorId = batch.mostRecentId
                                // The stored cursor changes only when both parts are present, so
                                // currentEntity keeps the last complete pair.
                                if (cursorTime != null && cursorId != null) {
                                    val entity = SyncEntity(
                                        tableName = channelName,
                                        accountId = AccountId(forAccountId),
                                        timestamp = cursorTime,
                                        lastId = cursorId,
                                        null
                                    )
                                    currentEntity = entity
                                    saveEntity.enqueue { remoteSource.saveSyncEntity(entity) }
                                }
                                // The next request takes this batch's values as they are, even
                                // when they are null.
                                cursor = batch.mostRecentTime
                                primaryKey = batch.mostRecentId
                                currentBatch += batch.changeCount
                                // Reports a running total: batches of 5000 and then 1200 report
                                // 5000 and then 6200.
                                loadProfileContext?.markProgress(currentBatch)
                            }

                            is OperationResult.NetworkError -> {
                                // Failures record a batch of zero changes and stop paging; saves
                                // already queued for earlier batches stay queued.
                                SyncTelemetry.recordBatch(channelName, 0, elapsed, batchContext.elapsed)
                                result = SyncResult.NetworkError
                                break
                            }

                            is OperationResult.ServerError -> {
                                SyncTelemetry.recordBatch(channelName, 0, elapsed, batchContext.elapsed)
                                result = SyncResult.ServerError(
                                    message = batch.message,
                                    retryable = batch.retryable
                                )
                                break
                            }
                        }
                    }
                    // A fetch that succeeded, even of no rows, keeps its time with the stored cursor.
                    if (result == SyncResult.Success) {
                        // Written only on success. It copies the last complete cursor, or nulls if
                        // none was ever stored, and adds a completion time.
                        val entity = SyncEntity(
                            tableName = channelName,
                            accountId = AccountId(forAccountId),
                            timestamp = currentEntity?.timestamp,
                            lastId = currentEntity?.lastId,
                            completedAt = Clock.System.now(),
                        )
                        saveEntity.enqueue { remoteSource.saveSyncEntity(entity) }
                    }
                    result
                }
                // Runs after the loop, so every enqueue comes before shutdown; the queue's elapsed
                // time is recorded afterwards.
                saveEntity.shutdown()
                SyncTelemetry.recordSave(channelName, saveEntity.elapsed)
                result
            }
        } catch (e: IOException) {
            logger.e(e) { "Local storage error syncing $channelName" }
            SyncResult.ServerError(
                message = LocalStorageError(e),
                retryable = false
            )
        }
    }

    companion object {

        /**
         * A channelName of "notes" gives the tag "notes_synchronizer".
         */
        private fun createLogger(accountRepository: SyncRepository): Logger =
            Logger.withTag("${accountRepository.channelName}_synchronizer")
    }

    /**
     * Streams Postgres changes from the "public" schema for this table, limited to rows whose
     * account_id equals the given id.
     */
    open override fun observeChanges(channel: RealtimeChannel, forAccountId: Uuid): Flow<PostgresAction> =
        channel.postgresChangeFlow<PostgresAction>("public") {
            table = channelName
            filter(FilterOperation("account_id", FilterOperator.EQ, forAccountId))
        }
}
