/*
 * Reads pages of changed carrier rows for one account by passing the feed's since, afterId and
 * limit unchanged to fetchChangedRows.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.CarrierDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `carrier` table. */
class SupabaseCarrierApi(private val supabase: SupabaseClient) {
    suspend fun fetchCarriers(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<CarrierDTO>> =
        supabase.fetchChangedRows("carrier", accountId, since, afterId, limit)
}
