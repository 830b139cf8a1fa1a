/*
 * Reads every quick word of an account in one unpaged request, upserts a batch of saves in one
 * request, and deletes single words with a DELETE by id. The class keeps no state, and each method
 * makes exactly one request.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.QuickWordId
import com.dortano.core.model.QuickWordSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.QuickWordDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonArray

/** The server's `quick_word` table, read whole per account. */
class SupabaseQuickWordApi(private val supabase: SupabaseClient) {
    /**
     * Filters on account_id only, so the whole list comes back at once with no since or page size.
     */
    suspend fun fetchQuickWords(accountId: Uuid): SyncOutcome<List<QuickWordDTO>> = safeApiCall {
        supabase.from(TABLE).select { filter { eq("account_id", accountId.toString()) } }.decodeList<QuickWordDTO>()
    }

    /**
     * All saves go in one request, each snake-cased by rowOf.
     */
    suspend fun upsert(saves: List<QuickWordSave>): SyncOutcome<Unit> =
        safeApiCall { supabase.from(TABLE).upsert(JsonArray(saves.map { rowOf(it) })); Unit }

    /**
     * checkNotNull runs before deleteQuickWord is called, so an id without a uuid throws
     * IllegalStateException outside safeApiCall and no request is made.
     */
    suspend fun delete(id: QuickWordId): SyncOutcome<Unit> = deleteQuickWord(checkNotNull(id.uuid))

    /**
     * Removes the row outright rather than setting deleted_at.
     */
    suspend fun deleteQuickWord(id: Uuid): SyncOutcome<Unit> =
        safeApiCall { supabase.from(TABLE).delete { filter { eq("id", id.toString()) } }; Unit }

    private companion object {
        const val TABLE = "quick_word"
    }
}
