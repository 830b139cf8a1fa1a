/*
 * Two stateless readers, one over item and one over ticket_audit, that each hand account,
 * watermark, last id and page size unchanged to fetchChangedRows. The calling feed keeps the
 * paging position and decides when a page is the last.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.ItemDTO
import com.dortano.core.network.model.TicketAuditDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `item` table, for the item feed. */
class SupabaseItemService(private val supabase: SupabaseClient) {
    suspend fun fetchItems(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<ItemDTO>> =
        supabase.fetchChangedRows("item", accountId, since, afterId, limit)
}

/** The server's `ticket_audit` table, for the audit feed. */
class SupabaseAuditApi(private val supabase: SupabaseClient) {
    /**
     * The parameter names differ from the item reader, but watermark, lastSeenId and pageSize map
     * one-to-one onto since, afterId and limit.
     */
    suspend fun fetchAudits(accountId: Uuid, watermark: Instant?, lastSeenId: Uuid?, pageSize: Int): SyncOutcome<List<TicketAuditDTO>> =
        supabase.fetchChangedRows("ticket_audit", accountId, watermark, lastSeenId, pageSize)
}
