package com.dortano.core.network.model

import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `price_list_item` table, with its rows of `price_tier`. */
@Serializable
data class PriceListItemDTO(
    val id: PriceListItemId,
    @SerialName("price_list_id") val priceListId: PriceListId,
    @SerialName("commodity_id") val commodityId: CommodityId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("effective_date") val effectiveDate: Instant,
    @SerialName("pricing_unit") val pricingUnit: PricingUnit,
    @SerialName("price_tier") val priceTiers: List<PriceTierDTO> = emptyList(),
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** A row of the server's `price_tier` table: one weight band of an item. */
@Serializable
data class PriceTierDTO(
    @SerialName("price_list_item_id") val priceListItemId: PriceListItemId,
    @SerialName("min_weight") val minWeight: Weight,
    @SerialName("max_weight") val maxWeight: Weight? = null,
    @SerialName("formula_json") val formula: String,
)
