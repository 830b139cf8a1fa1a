/*
 * Reads pages of changed picture rows for one account through fetchChangedRows.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PictureDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `picture` table. */
class SupabasePictureApi(private val supabase: SupabaseClient) {
    /**
     * afterId arrives as text and is parsed into a Uuid. Text that is not a Uuid makes Uuid.parse
     * throw before any request.
     */
    suspend fun fetchPictures(accountId: Uuid, since: Instant?, afterId: String?, limit: Int): SyncOutcome<List<PictureDTO>> =
        supabase.fetchChangedRows("picture", accountId, since, afterId?.let { Uuid.parse(it) }, limit)
}
