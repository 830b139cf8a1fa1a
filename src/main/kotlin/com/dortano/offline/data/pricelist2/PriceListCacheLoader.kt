/*
 * Converts a fetched batch of price list items and their price tiers into entities and writes them
 * to the local cache through a single DAO upsert.
 */
package com.dortano.offline.data.pricelist2

import com.dortano.core.network.model.PriceListItemDTO
import com.dortano.offline.data.fetch.FetchResult

internal class PriceListCacheLoader(

    private val source: FetchResult<List<PriceListItemDTO>>,
    private val cacheProvider: PriceListItemRepository
){
    suspend fun runLoad(){

        val items = source.data
        val entities = items.map{toItemEntityFromDto(it)}
        // Groups each item's converted tiers under its id; if two items share an id, only the
        // later item's tiers are kept.
        val tiersMap = items.associate { dto ->
            dto.id to dto.priceTiers.map{tier ->
                toTierEntityFromDto(tier)
            }
        }
        cacheProvider.cacheDao.upsertPriceListItemsWithTiers(entities,tiersMap)
        items.size
    }
}
