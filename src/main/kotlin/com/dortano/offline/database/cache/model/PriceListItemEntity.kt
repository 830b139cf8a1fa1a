/*
 * Maps one commodity's entry in a price list, with the time it takes effect and the unit it is
 * priced by.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant

/**
 * Price tiers point back here through price_list_item_id. PriceListItemSummary joins commodity_id
 * to a non-nullable commodity, so it expects the commodity row to exist.
 */
@Entity(tableName = "price_list_item")
data class PriceListItemEntity(
    @PrimaryKey val id: PriceListItemId,
    @ColumnInfo(name = "price_list_id") val priceListId: PriceListId,
    @ColumnInfo(name = "commodity_id") val commodityId: CommodityId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "effective_date") val effectiveDate: Instant,
    @ColumnInfo(name = "pricing_unit") val pricingUnit: PricingUnit,
)
