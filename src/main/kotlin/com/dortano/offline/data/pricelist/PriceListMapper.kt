/*
 * Converts between network, save, cache entity and core price models by copying fields with
 * matching names.
 */
package com.dortano.offline.data.pricelist

import com.dortano.core.model.price.PriceList
import com.dortano.core.model.price.PriceListSave
import com.dortano.core.model.price.PriceTier
import com.dortano.core.network.model.PriceListDTO
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.PriceTierEntity

/**
 * Only id, accountId and name reach PriceList, so the entity's isDefault flag is dropped.
 */
fun PriceListEntity.toPriceList(): PriceList {
    return PriceList(
        id = id,
        accountId = accountId,
        name = name
    )
}

/**
 * Keeps isDefault, as the PriceListSave conversion below also does, so cached entities retain it.
 */
fun PriceListDTO.toPriceListEntity(): PriceListEntity {
    return PriceListEntity(
        id = this.id,
        accountId = this.accountId,
        name = this.name,
        isDefault = this.isDefault
    )
}

fun PriceListSave.toPriceListEntity(): PriceListEntity {
    return PriceListEntity(
        id = this.id,
        accountId = this.accountId,
        name = this.name,
        isDefault = this.isDefault
    )

}

/**
 * Tier conversion copies the same three fields as toPriceList.
 */
fun PriceTierEntity.toPriceTier(): PriceTier {
    return PriceTier(
        id = id,
        accountId = accountId,
        name = name
    )
}
