package com.dortano.offline.data.flow

import co.touchlab.kermit.Logger
import com.dortano.core.common.value.CurrencyScale
import com.dortano.core.model.Item
import com.dortano.core.model.ItemType
import com.dortano.core.model.ItemId
import com.dortano.core.model.validation.NumericRanges
import com.dortano.core.network.model.ItemDTO
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.ItemEntity

/**
 * Throws if the item id has no uuid, or if no amount is stored and the pricing unit is null; a
 * missing commodity just leaves commodity id and name null.
 */
fun toDomainItem(cached: ItemRelation): Item {
    val item = cached.item
    return Item(
        id = item.id.uuid!!,
        ticketId = item.ticketId,
        commodityId = cached.commodity?.id,
        commodityAccountId = item.commodityId,
        commodityName = cached.commodity?.name,
        type = item.itemType,
        createdAt = item.createdAt,
        createdById = item.createdBy,
        gross = item.gross,
        tare = item.tare,
        net = item.deduction,
        contamination = item.contaminationPercentage,
        price = item.price,
        priceCurrency = cached.ticket.currency,
        priceUnit = item.pricingUnit,
        // Fall back to computing the amount when none is stored.
        amount = item.amount ?: Item.computeAmount(
            item.gross,
            item.tare,
            item.deduction,
            item.contaminationPercentage,
            item.price,
            item.pricingUnit ?: error("Pricing unit not set"),
            item.charge,
            CurrencyScale.scaleFor(cached.ticket.currency),
        ),
        charge = item.charge,
        notes = item.notes,
        pictures = cached.pictures.map { toModel(it) },
        isManualPrice = item.isManualPrice,
    ).also {
        // A charge with more decimals than the currency scale is only logged, not rounded or
        // rejected.
        if (!NumericRanges.fits(it.charge, CurrencyScale.scaleFor(it.priceCurrency))) {
            Logger.w { "Item charge ${it.charge} carries more precision than ${it.priceCurrency} allows for $it" }
        }
        if (it.type == ItemType.COMMODITY) {
            // An ArithmeticException from the fixed-point calculation becomes null, so the
            // comparison is skipped instead of failing the mapping.
            val calculatedAmount = try {
                it.calculateAmount()
            } catch (e: ArithmeticException) {
                Logger.w(e) { "Item amount is not representable in fixed point for $it" }
                null
            }
            // The item keeps its stored amount even when it differs from the recalculated one.
            if (calculatedAmount != null && it.amount != calculatedAmount) {
                Logger.w { "Item amount does not match calculated amount: ${it.amount} != $calculatedAmount for $it" }
            }
        }
    }
}

fun toEntity(dto: ItemDTO): ItemEntity {
    // A non-null deletedAt throws IllegalStateException, so callers must filter out deleted DTOs
    // first.
    check(dto.deletedAt == null)
    return ItemEntity(
        id = ItemId(dto.id),
        accountId = dto.accountId,
        ticketId = dto.ticketId,
        commodityId = dto.commodityId,
        gross = dto.gross,
        tare = dto.tare,
        price = dto.price,
        pricingUnit = dto.unit,
        deduction = dto.deduction,
        contaminationPercentage = dto.contamination,
        charge = dto.charge,
        notes = dto.notes,
        reconciliationId = dto.reconciled,
        createdAt = dto.createdAt,
        createdBy = dto.createdById,
        isManualPrice = dto.isManualPrice,
        amount = dto.amount,
        itemType = dto.itemType,
    )
}
