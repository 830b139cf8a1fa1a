/*
 * Pages the account's inventory reconciliation rows for sync through fetchChangedRows, with
 * created_at as the ordering and cursor column, since the DTO has no modified_at.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.InventoryReconciliationDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `inventory_reconciliation` table, paged by created_at. */
class InventoryApi(private val supabase: SupabaseClient) {
    /**
     * threshold is the page size; to get the next page, pass the created_at and id of the previous
     * page's last row as since and afterId.
     */
    suspend fun fetch(accountId: Uuid, since: Instant?, afterId: Uuid?, threshold: Int): SyncOutcome<List<InventoryReconciliationDTO>> =
        supabase.fetchChangedRows("inventory_reconciliation", accountId, since, afterId, threshold, "created_at")
}
