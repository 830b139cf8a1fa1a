/*
 * Pulls changed vehicle rows for an account from the remote service and applies them to the local
 * cache. fetchRemote maps the response into a VehicleChanges batch, using deletedAt to split rows
 * into writes and deletes. It records the last row's time and id so the next fetch can resume from
 * there. If an ActionQueue is in the coroutine context, the writes are queued on it. Otherwise
 * they run at once and the time they take is reported.
 */
package com.dortano.offline.data.vehicle

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.VehicleId
import com.dortano.core.network.model.VehicleDTO
import com.dortano.core.network.supabase.SupabaseVehicleService
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.VehicleDao2
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class VehicleRepository2(
    private val dao      : VehicleDao2,
    private val api      : SupabaseVehicleService,
    database             : CacheDatabase,
) : SyncRepository(database) {
    /**
     * Reads tableName on each access rather than storing its own copy.
     */
    override val channelName: String
        get() = tableName

    private val tableName : String = "vehicle"
    override suspend fun fetchRemote(
        accountId: Uuid,
        since    : Instant?,
        cursor   : String?
    ): OperationResult {
        // A null cursor stays null. A non-null cursor string is parsed as a Uuid to resume after
        // that row.
        val cursorId : Uuid? = cursor?.let{ UuidParser.parse(it) }
        val response = api
            .fetchChanges(accountId, since, cursorId, threshold)
            .map { dtos ->
                val latestChange = dtos.lastOrNull()
                // Example: three DTOs, one with deletedAt set, give two updates and one delete,
                // while rowCount stays 3.
                val (deletes, updates) = dtos.partition { it.deletedAt != null }
                // The most recent time and id come from the last DTO in the list, so an empty list
                // leaves both null.
                FetchResult(
                    data         = VehicleChanges(
                        updates  = updates.map   (VehicleDTO::toEntity),
                        deletes  = deletes.map   ({ VehicleId(it.id) }),
                    ),
                    mostRecentTime   = latestChange?.modifiedAt,
                    mostRecentId     = latestChange?.id,
                    rowCount     = dtos.size,
                )
            }
        // An empty outcome maps to NetworkError. A failure keeps the server message and its
        // retryable flag.
        return when (response) {
            is SyncOutcome.Success -> {
                val changes  = response.value
                // The queue is looked up in the caller's coroutine context, so the same call
                // behaves differently depending on how it is launched.
                val actionQueue = coroutineContext[ActionQueue.Key]
                // When queued, no timing is recorded here, and the reported count is the DTO
                // count.
                if(actionQueue != null) {
                    // Writes are deferred to the surrounding action queue
                    actionQueue.enqueue {
                        // Inserts run before deletes, so an id found in both lists ends up
                        // removed.
                        dao.insertAll(changes.data.updates)
                        dao.deleteByIds(changes.data.deletes)
                    }
                    OperationResult.Success(
                        changes.rowCount, changes.mostRecentTime, changes.mostRecentId?.toString()
                    )
                } else {
                    val ctx = coroutineContext[ElapsedTimeContext.Key]
                    val mark = TimeSource.Monotonic.markNow()
                    dao.insertAll(changes.data.updates)
                    dao.deleteByIds(changes.data.deletes)
                    // This sum equals the DTO count, because partition puts every DTO into exactly
                    // one list.
                    val rowCount = changes.data.updates.size + changes.data.deletes.size
                    // Elapsed time covers only the two DAO calls and is stored only if the context
                    // carries an ElapsedTimeContext.
                    ctx?.elapsed = mark.elapsedNow()
                    OperationResult.Success(
                        rowCount, changes.mostRecentTime, changes.mostRecentId?.toString()
                    )
                }
            }

            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(
                message   = response.message,
                retryable = response.retryable,
            )
        }
    }
}
