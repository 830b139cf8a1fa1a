/*
 * Maps a cached price band row to the PriceTier model.
 */
package com.dortano.offline.data.pricetier

import com.dortano.core.model.price.PriceTier
import com.dortano.offline.database.cache.model.PriceTierEntity

/**
 * Copies the band's weights and formula.
 */
fun PriceTierEntity.toPriceTier(): PriceTier {
    // formulaJson is passed on as raw JSON text; maxWeight stays null when the row has none.
    return PriceTier(
        minWeight = minWeight,
        maxWeight = maxWeight,
        formula = formulaJson
    )
}
