package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/** A price-list item with its commodity and its weight tiers. */
data class PriceListItemSummary(
    @Embedded val item: PriceListItemEntity,
    @Relation(parentColumns = ["commodity_id"], entityColumns = ["id"])
    val commodity: CommodityEntity,
    @Relation(parentColumns = ["id"], entityColumns = ["price_list_item_id"])
    val priceTiers: List<PriceTierEntity>,
)
