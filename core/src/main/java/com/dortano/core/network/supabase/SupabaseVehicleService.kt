/*
 * Reads the server's vehicle rows for the vehicle feed, one page at a time.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.VehicleDTO
import io.github.jan.supabase.SupabaseClient
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `vehicle` table, read by the vehicle feed. */
class SupabaseVehicleService(private val supabase: SupabaseClient) {
    /**
     * Passes the account, the since/afterId cursor and the limit straight through for the vehicle
     * table.
     */
    suspend fun fetchChanges(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<VehicleDTO>> =
        supabase.fetchChangedRows("vehicle", accountId, since, afterId, limit)
}
