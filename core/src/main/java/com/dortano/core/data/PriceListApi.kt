/*
 * Declares the price-list contract for a customer: a flow and a one-shot fetch of its lists, an id
 * lookup, list creation and saving items with tiers.
 */
package com.dortano.core.data

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceList
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTierSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's price lists and their items. */
interface PriceListApi {
    /**
     * Keeps emitting as the lists change; fetchPriceLists gives one snapshot.
     */
    fun observePriceLists(customerId: Uuid): Flow<List<PriceList>>

    suspend fun fetchPriceLists(customerId: Uuid): List<PriceList>

    /**
     * The id inside SyncOutcome is nullable, so a lookup can succeed and still find no list.
     */
    suspend fun getPriceListId(customerId: Uuid): SyncOutcome<PriceListId?>

    suspend fun createPriceList(customerId: Uuid, priceListName: String, setAsActive: Boolean): SyncOutcome<PriceListId>

    /**
     * Saves one item together with all its tiers in a single call.
     */
    suspend fun savePriceListItem(item: PriceListItemSave, tiers: List<PriceTierSave>): SyncOutcome<Unit>
}
