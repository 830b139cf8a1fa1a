package com.dortano.core.network.api

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.CategoryDTO
import com.dortano.core.network.supabase.fetchChangedRows
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `category` table. */
class CategoryApi(private val supabase: SupabaseClient) {
    suspend fun getCategories(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<CategoryDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    private companion object {
        const val TABLE = "category"
    }
}
