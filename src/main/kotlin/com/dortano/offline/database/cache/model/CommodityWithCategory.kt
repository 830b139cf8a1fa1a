/*
 * Pairs a commodity row with the category whose id equals its category_id, or null when no
 * category row matches.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

data class CommodityWithCategory(
    @Embedded val commodity: CommodityEntity,
    @Relation(parentColumns = ["category_id"], entityColumns = ["id"])
    val category: CategoryEntity?,
)
