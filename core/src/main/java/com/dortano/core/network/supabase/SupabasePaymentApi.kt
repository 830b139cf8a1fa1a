/*
 * Reads pages of changed payment rows for one account, passing since, afterId and limit unchanged
 * to fetchChangedRows.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PaymentDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `payment` table. */
class SupabasePaymentApi(private val supabase: SupabaseClient) {
    suspend fun fetchPayments(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PaymentDTO>> =
        supabase.fetchChangedRows("payment", accountId, since, afterId, limit)
}
