/*
 * Upserts one location row on the server, reporting the outcome as a SyncOutcome.
 */
package com.dortano.core.network.api

import com.dortano.core.model.LocationSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.supabase.rowOf
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonArray

/** Saves to the server's `location` table. */
class LocationApi(private val supabase: SupabaseClient) {
    suspend fun save(location: LocationSave): SyncOutcome<Unit> = safeApiCall {
        // The single row goes inside a JsonArray, so the upsert is sent as a one-element batch.
        supabase.from("location").upsert(JsonArray(listOf(rowOf(location))))
        Unit
    }
}
