/*
 * Fetches one account by id from the remote client, converts it to a cache entity, upserts it into
 * the local cache and reports the outcome as a SyncResult, and also builds a realtime change
 * stream for that account's row. loadState reads an optional log tag and elapsed-time holder from
 * the coroutine context, so callers that supply them get start marking and write timing.
 * channelName doubles as the table name watched by observeChanges.
 */
package com.dortano.offline.data.account

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.supabase.SupabaseAuthClient
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.LogTagContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.RealtimeFeed
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.toSyncResult
import com.dortano.offline.database.cache.dao.CacheRootDao
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

// region Account repository

/**
 * Fetches the account from Supabase and caches it locally, and streams
 * realtime changes to the account's row.
 */
@Inject
class AccountRepository(
    private val database: CacheRootDao,
    private val supabase: SupabaseAuthClient,
) : RealtimeFeed {

    override val channelName: String = "account"

    override suspend fun loadState(accountId: Uuid): SyncResult {
        val logTag = coroutineContext[LogTagContext.Key]
        // When no log tag is in the context, the safe call skips marking.
        logTag?.markStarted()

        val outcome = supabase.fetchAccount(accountId).map { dto -> AccountMapper.toEntity(dto) }
        // An empty fetch is reported as NetworkError, and a failure as ServerError carrying its
        // message and retry flag.
        val result: OperationResult =
            when (outcome) {
                is SyncOutcome.Success -> {
                    // Reports how long writing the fetched account to the cache took
                    val elapsedTime = coroutineContext[ElapsedTimeContext.Key]
                    // The mark is taken after the fetch, so only the cache write is timed, using
                    // monotonic time that ignores wall-clock changes.
                    val mark = TimeSource.Monotonic.markNow()
                    database.upsert(outcome.value)
                    elapsedTime?.elapsed = mark.elapsedNow()
                    OperationResult.Success(1, null, null)
                }
                is SyncOutcome.Empty -> OperationResult.NetworkError
                is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
            }
        return toSyncResult(result)
    }

    override fun observeChanges(channel: RealtimeChannel, accountId: Uuid): Flow<PostgresAction> =
        channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = channelName
            // Only changes to the row whose id equals accountId are emitted.
            filter(FilterOperation("id", FilterOperator.EQ, accountId))
        }
}

// endregion
