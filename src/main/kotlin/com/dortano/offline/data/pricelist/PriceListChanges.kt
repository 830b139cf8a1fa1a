/*
 * Pairs price list entities marked as updated with the ids of deleted price lists.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.PriceListEntity

internal data class PriceListChanges(
    val updated: List<PriceListEntity>,
    val deleted: List<PriceListId>
)
