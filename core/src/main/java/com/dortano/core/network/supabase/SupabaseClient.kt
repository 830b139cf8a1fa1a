package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PackageDTO
import kotlin.time.Instant
import kotlin.uuid.Uuid
import io.github.jan.supabase.SupabaseClient as Supabase

/** The project's own client for synced tables, over supabase-kt's client: the `package` table. */
class SupabaseClient(private val supabase: Supabase) {
    suspend fun fetchPackages(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PackageDTO>> =
        supabase.fetchChangedRows("package", accountId, since, afterId, limit)
}
