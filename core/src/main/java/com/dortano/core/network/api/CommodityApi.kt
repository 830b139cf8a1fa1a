package com.dortano.core.network.api

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.CommodityDTO
import com.dortano.core.network.supabase.fetchChangedRows
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `commodity` table. */
class CommodityApi(private val supabase: SupabaseClient) {
    suspend fun fetch(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<CommodityDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    private companion object {
        const val TABLE = "commodity"
    }
}
