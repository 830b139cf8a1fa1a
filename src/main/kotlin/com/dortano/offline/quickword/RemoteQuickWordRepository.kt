/*
 * Pulls an account's quick words from the server into the local cache and exposes realtime row
 * changes for that account. fetchAll converts DTOs to entities, hands them to the cache in one
 * replaceAll call, and translates the SyncResult into a SyncOutcome. observeChanges subscribes to
 * the same table named by tableName.
 */
package com.dortano.offline.quickword

import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.SyncResult
import com.dortano.core.network.model.QuickWordDTO
import com.dortano.core.network.supabase.QuickWordApi
import com.dortano.offline.database.cache.dao.QuickWordDao
import com.dortano.offline.database.cache.model.QuickWordEntity
import com.dortano.offline.sync.QuickWordSource
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.c
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.flow.Flow
import java.util.UUID

internal class RemoteQuickWordRepository(
    private val cache: QuickWordDao,
    private val remote: QuickWordApi
) : QuickWordSource {

    override val tableName = "quick_word"

    override suspend fun fetchAll(accountId: UUID): SyncOutcome =
        when (val result = remote.fetchAll(accountId).map { it.toEntities() }) {
            is SyncResult.Success -> {
                val quickWords = result.data
                // The cache is written only on Success; None and Failure leave it untouched.
                cache.replaceAll(accountId, quickWords)
                // The count is the number of rows fetched, so three DTOs give Success(3, null,
                // null).
                SyncOutcome.Success(quickWords.size, null, null)
            }

            is SyncResult.None -> SyncOutcome.None
            is SyncResult.Failure -> SyncOutcome.Failure(result.error)
        }

    override fun observeChanges(channel: RealtimeChannel, accountId: UUID): Flow<c> {
        // The filter tests account_id for equality against the AccountId wrapper's string form.
        return channel.postgresChangeFlow<c>("public") {
            table = tableName
            filter(FilterOperation("account_id", FilterOperator.EQ, AccountId(accountId).toString()))
        }
    }

    /**
     * The copy keeps list order and size, so an empty response still reaches replaceAll and
     * reports 0.
     */
    private fun List<QuickWordDTO>.toEntities(): List<QuickWordEntity> = map { dto ->
        QuickWordEntity(
            id = dto.id,
            accountId = dto.accountId,
            order = dto.order,
            value = dto.value,
            textColor = dto.textColor,
            backgroundColor = dto.backgroundColor,
        )
    }
}
