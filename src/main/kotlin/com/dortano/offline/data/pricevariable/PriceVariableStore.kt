/*
 * Fetches a company's price variable rows from the remote API, starting after a time and id
 * cursor, and turns them into cache entities. fetchRemote then either defers the insert to an
 * ActionQueue found in the coroutine context or writes it at once. It reports the row count and
 * the cursor taken from the last row. An Empty outcome maps to NetworkError, and a Failure maps to
 * ServerError with its message and retry flag.
 */
package com.dortano.offline.data.pricevariable

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PriceVariableDTO
import com.dortano.core.network.supabase.SupabasePriceVariableApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.PriceVariableDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class PriceVariableStore(
    private val dao: PriceVariableDao,
    private val supabase: SupabasePriceVariableApi,
    db: CacheDatabase
) : SyncRepository(db), PriceVariableDeleter {

    override val channelName: String = "price_variable"

    /**
     * Removes nothing here itself; it delegates the whole company to the inherited syncAccount.
     */
    override suspend fun delete(companyId: Uuid) { syncAccount(companyId) }

    /**
     * The next cursor is copied from the last DTO in the returned list, so it follows the API's
     * row order; on an empty list both cursor values are null.
     */
    override suspend fun fetchRemote(
        companyId: Uuid,
        identityTime: Instant?,
        identityId: String?
    ): OperationResult = supabase.fetch(companyId, identityTime, identityId?.let(UuidParser::parse), threshold)
        .map { d ->
            FetchResult(
                data = d.map(PriceVariableDTO::toEntity),
                mostRecentTime = d.lastOrNull()?.modifiedAt,
                mostRecentId = d.lastOrNull()?.id?.uuid,
                rowCount = d.size
            )
        }.let { outcome ->
            when (outcome) {
                // Inside a queued transaction the write is deferred to the queue.
                is SyncOutcome.Success -> coroutineContext[ActionQueue.Key]?.let { ctx ->
                    ctx.enqueue { dao.insertAll(outcome.value.data) }
                    // Reports rowCount, which equals data.size, because the deferred insert has
                    // not run yet.
                    OperationResult.Success(
                        outcome.value.rowCount,
                        outcome.value.mostRecentTime,
                        outcome.value.mostRecentId?.toString()
                    )
                } ?: run {
                    val elapsedContext = coroutineContext[ElapsedTimeContext.Key]
                    // The mark is taken after fetching, so the recorded elapsed time covers only
                    // the local insert.
                    val timeMark = TimeSource.Monotonic.markNow()
                    val dtos = outcome.value.data
                    dao.insertAll(dtos)
                    // Stored only when the caller put an ElapsedTimeContext in scope.
                    elapsedContext?.elapsed = timeMark.elapsedNow()
                    OperationResult.Success(
                        dtos.size,
                        outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString()
                    )
                }

                is SyncOutcome.Empty -> OperationResult.NetworkError
                is SyncOutcome.Failure -> OperationResult.ServerError(
                    outcome.message,
                    outcome.retryable
                )

            }
        }
}
