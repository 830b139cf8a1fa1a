package com.dortano.core.network.supabase

import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStationId
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.TillStationDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `till_station` table: the feed's pages, creating and editing a station. */
class SupabaseTillStationApi(private val supabase: SupabaseClient) {
    suspend fun fetchStations(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<TillStationDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    /** Creates the station and gives the row the server keeps; a new station does not open a drawer. */
    suspend fun create(
        id: TillStationId,
        accountId: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
    ): SyncOutcome<TillStationDTO> = safeApiCall {
        // opens_drawer is written only here; update never changes it.
        val values = row(
            "id" to id.uuid, "account_id" to accountId, "name" to name, "ownership_mode" to ownership,
            "opens_drawer" to false, "low_balance_threshold" to limit, "is_active" to enabled,
        )
        // The answer is the inserted row as the server keeps it.
        supabase.from(TABLE).insert(values) { select(); single() }.decodeAs<TillStationDTO>()
    }

    /** Writes the station's name, ownership, state, threshold and [shared] flag. */
    suspend fun update(
        id: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
        shared: Boolean,
    ): SyncOutcome<Unit> = safeApiCall {
        // shared is written only on update; create leaves it to the server.
        val values = row("name" to name, "ownership_mode" to ownership, "is_active" to enabled, "low_balance_threshold" to limit, "shared" to shared)
        supabase.from(TABLE).update(values) { filter { eq("id", id.toString()) } }
        Unit
    }

    /**
     * Internal, so stationAccount can name the table.
     */
    internal companion object {
        const val TABLE = "till_station"
    }
}

/** The account a station belongs to; a station the server does not know is an error answer. */
internal suspend fun SupabaseClient.stationAccount(stationId: Uuid): AccountId =
    from(SupabaseTillStationApi.TABLE).select {
        filter { eq("id", stationId.toString()) }
        // Exactly one row is required; none gives an error answer.
        single()
    }.decodeAs<TillStationDTO>().accountId
