package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Ignore
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListItemId
import kotlin.uuid.Uuid

/** One weight band of a price-list item; [formulaJson] is the band's price formula. */
@Entity(tableName = "price_tier", primaryKeys = ["price_list_item_id", "min_weight"])
data class PriceTierEntity(
    @ColumnInfo(name = "price_list_item_id") val priceListItemId: PriceListItemId,
    @ColumnInfo(name = "min_weight") val minWeight: Weight,
    @ColumnInfo(name = "max_weight") val maxWeight: Weight?,
    @ColumnInfo(name = "formula_json") val formulaJson: String,
) {
    /** Not columns: a tier row has no id, account or name of its own, so these stay null. */
    @Ignore val id: Uuid? = null
    /**
     * These sit in the body, so a data class's equals, hashCode and copy skip them. Tiers are
     * keyed by item and min_weight, so no two tiers of one item share a lower bound.
     */
    @Ignore val accountId: AccountId? = null
    @Ignore val name: String? = null
}
