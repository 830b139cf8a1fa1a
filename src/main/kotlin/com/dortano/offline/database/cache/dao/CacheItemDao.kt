/*
 * Declares the storage operations for ticket items. These cover inserts, lookups by id or by
 * ticket that return either bare entities or relations, observable views, and report queries
 * bounded by a start and an end instant plus an optional location. It also covers targeted updates
 * and deletes. Writes that change weight, price, pricing unit or contamination take the new amount
 * as a Long. The caller must compute that amount from the new value before the call; these
 * signatures give the DAO no way to derive it.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.reports.CommoditySummary
import com.dortano.core.data.reports.MonthlyAmount
import com.dortano.core.data.reports.MonthlyWeight
import com.dortano.core.model.ItemId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.ItemRelation
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for ticket items. Every write that changes what an item is worth takes the recomputed
 * amount from the caller and stores it in the same statement.
 */
public interface CacheItemDao {
    public suspend fun insertAll(items: List<ItemEntity>)

    public suspend fun insert(item: ItemEntity)

    /**
     * The result is nullable, so callers must handle an item that is not stored.
     */
    public suspend fun findById(id: Uuid): ItemRelation?

    public fun observeById(id: Uuid): Flow<ItemRelation?>

    public suspend fun getRoundingAdjustmentsForTicket(ticketId: Uuid): List<ItemEntity>

    /** The ticket's items, each with its commodity, pictures and ticket. */
    public fun observeByTicket(ticketId: Uuid): Flow<List<ItemRelation>>

    public suspend fun findByTicket(ticketId: Uuid): List<ItemEntity>

    /**
     * Net weight of the commodity's unreconciled items on tickets that are not voided; null when
     * there are none.
     */
    public fun observeNetWeightForCommodity(commodityId: Uuid): Flow<Weight?>

    public fun observeUnreconciledItemsForCommodity(commodityId: Uuid): Flow<List<ItemRelation>>

    /**
     * The six monthly queries vary only in scope (account, commodity or category) and in measure
     * (amount or weight). They all take the same range and optional location.
     */
    public suspend fun monthlyAmountsForAccount(accountId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyAmount>

    public suspend fun monthlyWeightsForAccount(accountId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyWeight>

    public suspend fun monthlyAmountsForCommodity(commodityId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyAmount>

    public suspend fun monthlyWeightsForCommodity(commodityId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyWeight>

    public suspend fun monthlyAmountsForCategory(categoryId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyAmount>

    public suspend fun monthlyWeightsForCategory(categoryId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<MonthlyWeight>

    public suspend fun commoditySummariesForAccount(accountId: Uuid, start: Instant, end: Instant, locationId: Uuid?): List<CommoditySummary>

    public suspend fun deleteById(id: Uuid)

    public suspend fun deleteByIds(ids: List<ItemId>)

    public suspend fun updateCommodity(id: Uuid, commodityId: Uuid)

    /**
     * amount must already reflect the new unit. Passing the old amount would store it unchanged
     * next to the new unit.
     */
    public suspend fun updatePricing(id: Uuid, unit: PricingUnit, amount: Long)

    public suspend fun updateGross(id: Uuid, weight: Weight, amount: Long)

    public suspend fun updateTare(id: Uuid, weight: Weight, amount: Long)

    public suspend fun updateDeduction(id: Uuid, weight: Weight, amount: Long)

    /**
     * percentage may be null, but amount is still required, so the caller supplies the amount for
     * the cleared contamination too.
     */
    public suspend fun updateContamination(id: Uuid, percentage: Percentage?, amount: Long)

    public suspend fun updatePrice(id: Uuid, price: Price, isManualPrice: Boolean, amount: Long)

    public suspend fun updateTicket(id: Uuid, ticketId: Uuid)

    public suspend fun updateNotes(id: Uuid, notes: String)

    /**
     * Applies one reconciliation id to a list of items in a single call.
     */
    public suspend fun updateReconciliation(reconciliationId: Uuid, items: List<ItemId>)
}
