/*
 * Reads and writes the server's category rows through the Supabase client: a page of changed rows
 * for sync, an upsert of a saved category, and a delete that only stamps deleted_at. The writes
 * run inside safeApiCall, so their exceptions come back as a SyncOutcome.
 */
package com.dortano.core.network.api

import com.dortano.core.model.CategorySave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.CategoryDTO
import com.dortano.core.network.supabase.fetchChangedRows
import com.dortano.core.network.supabase.row
import com.dortano.core.network.supabase.rowOf
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `category` table. */
class CategoryApi(private val supabase: SupabaseClient) {
    /**
     * One page of the account's category rows, handed to the shared fetchChangedRows helper with
     * this table's name.
     */
    suspend fun getCategories(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<CategoryDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    /**
     * Upsert inserts a row for a new id and overwrites the row of an existing one; the trailing
     * Unit drops the response body.
     */
    suspend fun saveCategory(save: CategorySave): SyncOutcome<Unit> =
        safeApiCall { supabase.from(TABLE).upsert(rowOf(save)); Unit }

    /** Marks the category deleted at [time]; the feed then drops it from every cache. */
    suspend fun deleteCategory(id: Uuid, time: Instant): SyncOutcome<Unit> =
        safeApiCall { supabase.from(TABLE).update(row("deleted_at" to time)) { filter { eq("id", id.toString()) } }; Unit }

    /**
     * One table name for the feed and both writes.
     */
    private companion object {
        const val TABLE = "category"
    }
}
