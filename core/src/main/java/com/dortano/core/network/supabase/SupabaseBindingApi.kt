package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.DeviceStationBindingDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `device_station_binding` table: the feed's pages, binding a device and ending its binding. */
class SupabaseBindingApi(private val supabase: SupabaseClient) {
    suspend fun fetch(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<DeviceStationBindingDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    /** Ends the device's live bindings at [at]. */
    suspend fun touchBinding(deviceId: Uuid, at: Instant): SyncOutcome<Unit> = safeApiCall {
        // Only rows with no deleted_at are touched, so bindings ended earlier keep their end time.
        supabase.from(TABLE).update(row("deleted_at" to at)) {
            filter {
                eq("device_id", deviceId.toString())
                // exact with null matches rows where deleted_at is null.
                exact("deleted_at", null)
            }
        }
        Unit
    }

    /** The device's live binding to the station, made under [id] in the station's account when it has none. */
    suspend fun fetchBinding(id: DeviceStationBindingId, deviceId: Uuid, stationId: Uuid): SyncOutcome<DeviceStationBindingDTO> =
        safeApiCall {
            // A live binding found is reused, the first one when there are several. Only when none
            // exists is a row inserted. Its account is the station's, so a station the server does
            // not know fails the call.
            supabase.from(TABLE).select {
                filter {
                    eq("device_id", deviceId.toString())
                    eq("station_id", stationId.toString())
                    exact("deleted_at", null)
                }
            }.decodeList<DeviceStationBindingDTO>().firstOrNull()
                ?: supabase.from(TABLE).insert(
                    row("id" to id.uuid, "account_id" to supabase.stationAccount(stationId).uuid, "device_id" to deviceId, "station_id" to stationId),
                ) { select(); single() }.decodeAs<DeviceStationBindingDTO>()
        }

    private companion object {
        const val TABLE = "device_station_binding"
    }
}
