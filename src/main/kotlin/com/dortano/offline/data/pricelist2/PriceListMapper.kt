/*
 * Converts price list items and their weight tiers between three shapes: network DTOs and save
 * requests become database entities, and a joined database summary becomes the domain model with
 * its tiers attached. Items and tiers are mapped by separate functions, so callers convert an item
 * and its tiers independently. A tier refers back to its item only through priceListItemId.
 */
package com.dortano.offline.data.pricelist2

import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceListWithTiers
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.network.model.PriceListItemDTO
import com.dortano.core.network.model.PriceTierDTO
import com.dortano.offline.data.pricetier.toPriceTier
import com.dortano.offline.database.cache.model.PriceListItemEntity
import com.dortano.offline.database.cache.model.PriceListItemSummary
import com.dortano.offline.database.cache.model.PriceTierEntity

/**
 * The entity keeps the DTO's own accountId, but the read mapping below takes the account id from
 * the joined commodity row instead.
 */
fun toItemEntityFromDto(dto: PriceListItemDTO) = PriceListItemEntity(
    id = dto.id,
    priceListId = dto.priceListId,
    commodityId = dto.commodityId,
    accountId = dto.accountId,
    effectiveDate = dto.effectiveDate,
    pricingUnit = dto.pricingUnit
)

/**
 * The formula is stored as given in formulaJson, without parsing.
 */
fun toTierEntityFromDto(dto: PriceTierDTO) = PriceTierEntity(
    priceListItemId = dto.priceListItemId,
    minWeight = dto.minWeight,
    maxWeight = dto.maxWeight,
    formulaJson = dto.formula
)

// The account id and the commodity name come from the joined commodity row, not from the item.
fun toPriceListWithTiers(
    record: PriceListItemSummary,
) = PriceListWithTiers(
    id = record.item.id,
    priceListId = record.item.priceListId,
    commodityId = record.item.commodityId,
    accountId = record.commodity.accountId,
    effectiveDate = record.item.effectiveDate,
    pricingUnit = record.item.pricingUnit,
    tiers = record.priceTiers.map { it.toPriceTier() },
    commodityName = record.commodity.name
)

/**
 * Maps field for field like the DTO version, so a local save and a download with the same values
 * give identical entities.
 */
fun toItemEntityFromSave(save: PriceListItemSave) = PriceListItemEntity(
    id = save.id,
    priceListId = save.priceListId,
    commodityId = save.commodityId,
    accountId = save.accountId,
    effectiveDate = save.effectiveDate,
    pricingUnit = save.pricingUnit
)

/**
 * Mirrors the DTO tier mapping; the tier is tied to its item only by priceListItemId, which has to
 * hold that item's id.
 */
fun toTierEntityFromSave(save: PriceTierSave) = PriceTierEntity(
    priceListItemId = save.priceListItemId,
    minWeight = save.minWeight,
    maxWeight = save.maxWeight,
    formulaJson = save.formula
)
