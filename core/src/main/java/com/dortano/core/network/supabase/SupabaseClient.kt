package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PackageDTO
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * The project's own client for synced tables (not supabase-kt's SupabaseClient, which it wraps):
 * [fetch] pages the table whose rows decode as [T], named for the DTO (BuyerDTO -> buyer).
 */
class SupabaseClient(@PublishedApi internal val supabase: io.github.jan.supabase.SupabaseClient) {
    /**
     * T is reified so its class can name the table at the call site.
     */
    suspend inline fun <reified T : Any> fetch(accountId: Uuid, since: Instant?, lastId: Uuid?, threshold: Int): SyncOutcome<List<T>> =
        supabase.fetchChangedRows(tableOf(T::class), accountId, since, lastId, threshold)

    /**
     * PackageDTO maps to the package table.
     */
    suspend fun fetchPackages(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PackageDTO>> =
        fetch(accountId, since, afterId, limit)

    @PublishedApi
    internal fun tableOf(type: KClass<*>): String =
        type.simpleName!!.removeSuffix("DTO").replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}
