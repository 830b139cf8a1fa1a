/*
 * Declares the ticket-item contract: observing items singly or by ticket, creating items and
 * rounding adjustments, one setter per field, deletion, and seven report queries. Each report
 * query takes the same site, start and end instants and custom filter.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.reports.CommodityReportRow
import com.dortano.core.data.reports.TicketReportRow
import com.dortano.core.data.reports.TotalReportRow
import com.dortano.core.model.Item
import com.dortano.core.model.ItemId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Ticket items: reads and reports from the cache; each edit written to the cache and queued for the server. */
interface ItemRepository {
    suspend fun getItem(id: Uuid): Item?

    fun observeItem(id: Uuid): Flow<Item?>

    /**
     * The flow is typed to non-null Weight, while observeItem's flow allows null.
     */
    fun observeWeight(id: Uuid): Flow<Weight>

    fun observeItems(ticketId: Uuid): Flow<List<Item>>

    /**
     * Returns the new item's id; its pricing unit is given here and can be changed later through
     * setPricingUnit.
     */
    suspend fun createItem(siteId: Uuid, ticketId: Uuid, commodityId: Uuid, accountId: Uuid, pricingUnit: PricingUnit): ItemId

    /**
     * The amount is a plain Long of cents, not a Price.
     */
    suspend fun createRoundingAdjustment(siteId: Uuid, ticketId: Uuid, accountId: Uuid, amountCents: Long)

    suspend fun setCommodity(accountId: Uuid, itemId: Uuid, commodityId: Uuid)

    suspend fun setPricingUnit(accountId: Uuid, itemId: Uuid, pricingUnit: PricingUnit)

    suspend fun setGrossWeight(accountId: Uuid, itemId: Uuid, grossWeight: Weight)

    suspend fun setTareWeight(accountId: Uuid, itemId: Uuid, tareWeight: Weight)

    suspend fun setDeductionWeight(accountId: Uuid, itemId: Uuid, deductionWeight: Weight)

    /**
     * Only this setter takes a nullable value. Percentage counts ten-thousandths of a percent, so
     * 25% is Percentage(250_000) and MAX, 1_000_000, is 100%.
     */
    suspend fun setContamination(accountId: Uuid, itemId: Uuid, contamination: Percentage?)

    suspend fun setTicket(accountId: Uuid, itemId: Uuid, ticketId: Uuid)

    /**
     * The price and the priorityPricing flag are set together in one call.
     */
    suspend fun setPrice(accountId: Uuid, itemId: Uuid, price: Price, priorityPricing: Boolean)

    suspend fun setNotes(accountId: Uuid, itemId: Uuid, notes: String)

    suspend fun deleteItem(accountId: Uuid, itemId: Uuid)

    /**
     * By the aliases in the reports package, CommodityReportRow is MonthlyAmount (year, month,
     * amount), TicketReportRow is MonthlyWeight (year, month, weight) and TotalReportRow is
     * CommoditySummary (commodity id and name, amount, weight).
     */
    suspend fun getCommoditySummaries(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<CommodityReportRow>

    suspend fun getTicketSummaries(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<TicketReportRow>

    suspend fun getCommodityDetails(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<CommodityReportRow>

    suspend fun getTicketDetails(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<TicketReportRow>

    suspend fun getCommodityBreakdown(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<CommodityReportRow>

    suspend fun getTicketBreakdown(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<TicketReportRow>

    suspend fun getCommodityTotals(siteId: Uuid, startDate: Instant, endDate: Instant, customFilter: Uuid): List<TotalReportRow>
}
