package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceListSave
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.PriceListDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonArray

/** Price-list headers on the server: the account's default list, and creating one. */
class PriceListRemote(private val supabase: SupabaseClient) {
    /** The account's default price list, or null when it has none. */
    suspend fun fetchPriceList(accountId: Uuid): SyncOutcome<PriceListDTO?> = safeApiCall {
        supabase.from("price_list").select {
            filter {
                eq("account_id", accountId.toString())
                eq("is_default", true)
                // Matches deleted_at IS NULL, so a deleted default list is never returned.
                exact("deleted_at", null)
            }
            // With no order set, which of several default lists comes back is up to the server.
            limit(1)
        }.decodeList<PriceListDTO>().firstOrNull()
    }

    /**
     * A plain insert, not an upsert: a second send of the same list is not merged into the first.
     */
    suspend fun createPriceList(save: PriceListSave): SyncOutcome<Unit> =
        safeApiCall { supabase.from("price_list").insert(rowOf(save)); Unit }
}

/** Price-list items on the server, with their weight bands. */
class PriceListItemRemote(private val supabase: SupabaseClient) {
    /** Replaces the item's bands with [tiers], then writes the item, so its change comes last. */
    suspend fun savePriceListItem(item: PriceListItemSave, tiers: List<PriceTierSave>): SyncOutcome<Unit> = safeApiCall {
        // Every band of the item is deleted, so bands left out of tiers are gone; an empty list
        // leaves none.
        supabase.from("price_tier").delete { filter { eq("price_list_item_id", item.id.uuid.toString()) } }
        // An empty batch is not sent.
        if (tiers.isNotEmpty()) {
            supabase.from("price_tier").insert(JsonArray(tiers.map {
                row("price_list_item_id" to it.priceListItemId.uuid, "min_weight" to it.minWeight.value, "max_weight" to it.maxWeight?.value, "formula_json" to it.formula)
            }))
        }
        supabase.from("price_list_item").upsert(rowOf(item))
        Unit
    }
}

/** The feed's pages of the server's `price_list` table. */
class SupabaseRemoteSource(private val supabase: SupabaseClient) {
    suspend fun fetchChanges(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PriceListDTO>> =
        supabase.fetchChangedRows("price_list", accountId, since, afterId, limit)
}
