/*
 * Groups commodity entities to upsert with the ids of commodities to remove.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityId
import com.dortano.offline.database.cache.model.CommodityEntity

internal data class CommodityResult(
    val updated: List<CommodityEntity>,
    val deleted: List<CommodityId>
)
