package com.dortano.core.model.price

import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/** A price list of an account. */
data class PriceList(
    val id: PriceListId,
    val accountId: AccountId,
    val name: String,
)

/** A price list as the app saves it; [isDefault] marks the account's active list. */
@Serializable
data class PriceListSave(
    val id: PriceListId,
    val accountId: AccountId,
    val name: String,
    val isDefault: Boolean,
)

/** A commodity's entry on a price list, in effect from [effectiveDate], as the app saves it. */
@Serializable
data class PriceListItemSave(
    val id: PriceListItemId,
    val priceListId: PriceListId,
    val commodityId: CommodityId,
    val accountId: AccountId,
    val effectiveDate: Instant,
    val pricingUnit: PricingUnit,
)

/** One weight band of a price-list item: from [minWeight] up to (not including) [maxWeight], priced by [formula]. */
@Serializable
data class PriceTierSave(
    val priceListItemId: PriceListItemId,
    val minWeight: Weight,
    val maxWeight: Weight?,
    val formula: String,
)

/**
 * One weight band of a price-list item, as read from the cache: pricetier's mapping fills the
 * weights and formula, pricelist's the [id], [accountId] and [name].
 */
data class PriceTier(
    val minWeight: Weight? = null,
    val maxWeight: Weight? = null,
    val formula: String? = null,
    val id: Uuid? = null,
    val accountId: AccountId? = null,
    val name: String? = null,
)

/** A price-list item with its weight bands and the name of its commodity. */
data class PriceListWithTiers(
    val id: PriceListItemId,
    val priceListId: PriceListId,
    val commodityId: CommodityId,
    val accountId: AccountId,
    val effectiveDate: Instant,
    val pricingUnit: PricingUnit,
    val tiers: List<PriceTier>,
    val commodityName: String,
)

/** A weight band's price formula, with the price list, commodity and lowest weight it belongs to. */
data class PriceListRecord(
    val priceListId: PriceListId,
    val commodityId: CommodityId,
    val minWeight: Weight,
    val formula: String,
)
