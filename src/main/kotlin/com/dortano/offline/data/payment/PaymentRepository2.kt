/*
 * Fetches payments changed after a cursor from the remote API, maps them to cache entities and
 * saves them through the payment DAO. It reports how many rows came back and the next cursor.
 * fetchRemote turns each SyncOutcome into an OperationResult. When the coroutine context holds an
 * ActionQueue, the save is queued there. Otherwise it runs at once and is timed into any
 * ElapsedTimeContext.
 */
package com.dortano.offline.data.payment

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PaymentDTO
import com.dortano.core.network.supabase.SupabasePaymentApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.PaymentDao
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class PaymentRepository2(
    private val dao: PaymentDao,
    private val api: SupabasePaymentApi,
    dbFactory: CacheDatabase,
) : SyncRepository(dbFactory) {

    private val type = "payment"
    override val channelName = type

    override suspend fun fetchRemote(
        orgId: Uuid,
        cursorTime: Instant?,
        cursorId: String?,
    ): OperationResult {
        // The string cursor id is parsed back into a Uuid; a null cursor stays null.
        return api.fetchPayments(orgId, cursorTime, cursorId?.let { UuidParser.parse(it) }, threshold).map { toResult(it) }
            .let {
                // Empty becomes NetworkError, and Failure keeps its message and retryable flag.
                when(it){
                    is SyncOutcome.Empty -> OperationResult.NetworkError
                    is SyncOutcome.Failure -> OperationResult.ServerError(it.message, it.retryable)
                    is SyncOutcome.Success -> {
                        val fetchResult = it.value
                        // With an action queue in the context the cache write is deferred to it
                        coroutineContext[ActionQueue]?.let { queue ->
                            queue.enqueue {fetchResult.data.also { data ->  dao.savePayments(data) }.size }
                            // rowCount is the fetched list size, so this matches the inline
                            // branch's data.size.
                            OperationResult.Success(fetchResult.rowCount, fetchResult.mostRecentTime, fetchResult.mostRecentId?.toString())
                        } ?: run {
                            val clock = TimeSource.Monotonic
                            val timeSource = clock.markNow()
                            val data = fetchResult.data.also { data ->  dao.savePayments(data) }
                            val elapsed = timeSource.elapsedNow()
                            coroutineContext[ElapsedTimeContext]?.elapsed = elapsed
                            OperationResult.Success(data.size, fetchResult.mostRecentTime, fetchResult.mostRecentId?.toString())
                        }
                    }
                }
            }
    }

    /**
     * The next cursor is the last row's modifiedAt and id, so the remote order decides it; an
     * empty page gives null cursors and a count of 0.
     */
    private fun toResult(list: List<PaymentDTO>) =
        FetchResult(list.map { PaymentMapper.toEntity(it) }, list.lastOrNull()?.modifiedAt, list.lastOrNull()?.id,list.size)
}
