/*
 * Syncs one account's quick words from the Supabase API into the local cache and reports the
 * outcome as a SyncResult. It also streams realtime row changes for that account. loadState
 * fetches the rows, converts each DTO to a cache entity, and replaces the account's cached rows in
 * a single call. observeChanges listens on the same table, because channelName holds the table
 * name.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.QuickWordDTO
import com.dortano.core.network.supabase.SupabaseQuickWordApi
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.LogTagContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.RealtimeFeed
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.toSyncResult
import com.dortano.offline.database.cache.dao.QuickWordDao
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Offline Repository für QuickWord-Daten.
 */
@Inject
class QuickWordRepositoryImpl(
    private val cache: QuickWordDao,
    private val remote: SupabaseQuickWordApi
) : RealtimeFeed {

    override val channelName: String = QUICK_WORD_TABLE

    /**
     * The result comes from the fetch outcome. Only a successful fetch touches the cache; Empty
     * and Failure leave it as it was.
     */
    override suspend fun loadState(accountId: Uuid): SyncResult {
        // The call is marked as started before the network request, when a LogTagContext is
        // present.
        coroutineContext[LogTagContext]?.markStarted()
        val result = when (val outcome = remote.fetchQuickWords(accountId).map { it.toDomain() }) {
            is SyncOutcome.Success -> {
                // If the coroutine has no ElapsedTimeContext, no timing is recorded.
                val elapsedTime = coroutineContext[ElapsedTimeContext]
                val start = TimeSource.Monotonic.markNow()
                val entities = outcome.value
                cache.replaceForAccount(accountId, entities)
                val size = entities.size
                // Only the cache write is measured
                elapsedTime?.elapsed = start.elapsedNow()
                // The count reports how many entities were written. For example, 3 fetched DTOs
                // yield Success(3, null, null).
                OperationResult.Success(size, null, null)
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
        return toSyncResult(result)
    }

    override fun observeChanges(channel: RealtimeChannel, accountId: Uuid): Flow<PostgresAction> =
        channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = channelName
            filter(FilterOperation("account_id", FilterOperator.EQ, accountId))
        }

    private fun List<QuickWordDTO>.toDomain() =
        map(QuickWordDTO::toEntity)

    companion object {
        const val QUICK_WORD_TABLE = "quick_word"
    }
}
