/*
 * Fetches pages of price-list items and fills in each item's tiers with a second request, so the
 * caller gets items ready to cache together with their weight bands.
 */
package com.dortano.core.network.api

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.PriceListItemDTO
import com.dortano.core.network.model.PriceTierDTO
import com.dortano.core.network.supabase.fetchChangedRows
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `price_list_item` table, each item with its rows of `price_tier`. */
class PriceListApi(private val supabase: SupabaseClient) {
    /**
     * An empty page is returned as is, which skips the tier request; an Empty or Failure outcome
     * from the page passes through unchanged.
     */
    suspend fun fetchItems(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PriceListItemDTO>> =
        when (val items = supabase.fetchChangedRows<PriceListItemDTO>("price_list_item", accountId, since, afterId, limit)) {
            is SyncOutcome.Success -> if (items.value.isEmpty()) items else fetchTiers(items.value)
            else -> items
        }

    /**
     * One request fetches the tiers of every item on the page, selected by price_list_item_id.
     */
    private suspend fun fetchTiers(items: List<PriceListItemDTO>): SyncOutcome<List<PriceListItemDTO>> = safeApiCall {
        supabase.from("price_tier").select {
            filter { isIn("price_list_item_id", items.map { it.id.uuid.toString() }) }
        }.decodeList<PriceTierDTO>()
    }.map { tiers ->
        val byItem = tiers.groupBy { it.priceListItemId }
        // Each item gets its group of tiers, or an empty list when it has none: items A and B with
        // tiers A1 and A2 give A two tiers and B none.
        items.map { it.copy(priceTiers = byItem[it.id].orEmpty()) }
    }
}
