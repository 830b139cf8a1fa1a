/*
 * Read-only access to the server's customer rows: only the paged feed, with no save or delete.
 */
package com.dortano.core.network.api

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.CustomerDTO
import com.dortano.core.network.supabase.fetchChangedRows
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `customer` table. */
class CustomerApi(private val supabase: SupabaseClient) {
    /**
     * afterModifiedAt fills the slot the other feeds call since.
     */
    suspend fun fetchCustomers(accountId: Uuid, afterModifiedAt: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<CustomerDTO>> =
        supabase.fetchChangedRows("customer", accountId, afterModifiedAt, afterId, limit)
}
