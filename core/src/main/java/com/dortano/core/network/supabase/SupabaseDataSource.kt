/*
 * Reads pages of changed location rows for one account by handing since, afterId and limit
 * unchanged to fetchChangedRows. The calling feed keeps the paging position.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.LocationDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `location` table, read by the location feed. */
class SupabaseDataSource(private val supabase: SupabaseClient) {
    suspend fun fetchLocations(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<LocationDTO>> =
        supabase.fetchChangedRows("location", accountId, since, afterId, limit)
}
