package com.dortano.core.network.supabase

import com.dortano.core.network.model.ShipmentDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `bill_of_lading` table (shipments); the library's exceptions reach the caller. */
class SupabaseShipmentApi(private val supabase: SupabaseClient) {
    /**
     * This answers a plain list rather than an outcome.
     */
    suspend fun fetchShipments(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): List<ShipmentDTO> =
        supabase.selectChangedRows("bill_of_lading", accountId, since, afterId, limit)
}
