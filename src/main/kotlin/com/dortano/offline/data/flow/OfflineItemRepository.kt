/*
 * Keeps items in a local cache database and mirrors every item write as a Change handed to the
 * change recorder. Reads and observations go straight to the DAO and map each row to a domain
 * Item; the report queries return DAO rows unchanged. Each write runs under NonCancellable and
 * does the local write before recording its Change, so a DAO failure records nothing. Weight,
 * unit, contamination and price writes open a writer connection and run a per-field object built
 * from this repository (passed twice), the item id and the new value.
 */
package com.dortano.offline.data.flow

import androidx.room3.immediateTransaction
import androidx.room3.useWriterConnection
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.ItemRepository
import com.dortano.core.data.reports.CommodityReportRow
import com.dortano.core.data.reports.TicketReportRow
import com.dortano.core.data.reports.TotalReportRow
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Item
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.validation.NumericRanges
import com.dortano.core.model.weight.PricingUnit
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.model.ItemEntity
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The DAO serves simple reads and writes, the database supplies writer connections for multi-step
 * updates, and the recorder receives one Change per successful write.
 */
class OfflineItemRepository(
    internal val itemDao: CacheItemDao,
    private val changeQueue: ChangeRecorder,
    private val database: CacheDatabase,
) : ItemRepository {
    override suspend fun getItem(id: Uuid): Item? = itemDao.findById(id)?.let(::toDomainItem)

    /**
     * Emits null whenever the row is absent, including after deleteItem removes it, so collectors
     * must handle a missing item.
     */
    override fun observeItem(id: Uuid): Flow<Item?> =
        itemDao.observeById(id).map { entity -> entity?.let(::toDomainItem) }

    /**
     * Only the gross field of the nested item is passed on; a missing row becomes null before
     * WeightFlow sees it.
     */
    override fun observeWeight(id: Uuid): Flow<Weight> = WeightFlow(itemDao.observeById(id).map { it?.item?.gross })

    override fun observeItems(ticketId: Uuid): Flow<List<Item>> =
        itemDao.observeByTicket(ticketId).map { entities -> entities.map(::toDomainItem) }

    override suspend fun createItem(
        siteId: Uuid,
        ticketId: Uuid,
        commodityId: Uuid,
        accountId: Uuid,
        pricingUnit: PricingUnit,
    ): ItemId {
        // NonCancellable keeps a cancelled caller from leaving an inserted row whose CreateItem
        // change was never recorded.
        return withContext(NonCancellable) {
            // Read once so the row's creation time and the recorded change's createdAt are the
            // same instant.
            val nowInstant = Clock.System.now()
            val id = ItemId()
            // Weights, price, contamination and notes start null; the amount starts at Money.ZERO
            // and the type is COMMODITY. Later set calls fill these in.
            val item = ItemEntity(
                id,
                AccountId(siteId),
                TicketId(ticketId),
                CommodityId(commodityId),
                null,
                null,
                null,
                pricingUnit,
                null,
                null,
                null,
                null,
                null,
                nowInstant,
                UserId(accountId),
                false,
                Money.ZERO,
                ItemType.COMMODITY,
            )
            itemDao.insert(item)
            changeQueue.record(
                change = Change.CreateItem(
                    itemId = id,
                    ticketId = ticketId,
                    commodityId = commodityId,
                    pricingUnit = pricingUnit,
                    createdAt = nowInstant,
                ),
                accountId = accountId,
            )
            // The new id is returned so the caller can target the item with the set methods.
            id
        }
    }

    override suspend fun createRoundingAdjustment(
        siteId: Uuid,
        ticketId: Uuid,
        accountId: Uuid,
        amountCents: Long,
    ) {
        withContext(NonCancellable) {
            // No commodity or pricing unit is set; the row carries only the amount, typed
            // ROUNDING_ADJUSTMENT. For example, amountCents = -3 is stored as Money(-3).
            val item = ItemEntity(
                ItemId(),
                AccountId(siteId),
                TicketId(ticketId),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                Clock.System.now(),
                UserId(accountId),
                false,
                Money(amountCents),
                ItemType.ROUNDING_ADJUSTMENT,
            )
            itemDao.insert(item)
            // Reuses the entity's own id and createdAt, so the recorded change matches the stored
            // row exactly.
            changeQueue.record(
                change = Change.CreateItemRoundingAdjustment(
                    itemId = item.id,
                    ticketId = ticketId,
                    amountCents = amountCents,
                    createdAt = item.createdAt,
                ),
                accountId = accountId,
            )
        }
    }

    override suspend fun setCommodity(
        accountId: Uuid,
        itemId: Uuid,
        commodityId: Uuid
    ) {
        // A single DAO update, so no writer connection or transaction is opened here.
        withContext(NonCancellable) {
            itemDao.updateCommodity(itemId, commodityId)
            changeQueue.record(
                change = Change.SetItemCommodity(itemId = itemId, commodityId = commodityId),
                accountId = accountId
            )
        }
    }

    override suspend fun setPricingUnit(
        accountId: Uuid,
        itemId: Uuid,
        pricingUnit: PricingUnit
    ) {
        withContext(NonCancellable) {
            // The connection is released when this block returns, before the change is recorded.
            database.useWriterConnection { tx ->
                PricingUnitUpdateLauncher(this@OfflineItemRepository, itemId, this@OfflineItemRepository, pricingUnit).run(tx)
            }
            changeQueue.record(
                change = Change.SetItemUnit(itemId = itemId, pricingUnit = pricingUnit),
                accountId = accountId
            )
        }
    }

    override suspend fun setGrossWeight(
        accountId: Uuid,
        itemId: Uuid,
        grossWeight: Weight
    ) {
        // Checked before entering NonCancellable, so an invalid weight throws
        // IllegalArgumentException with no database write and no recorded change. numeric(15,4)
        // holds 15 digits with 4 after the point, leaving at most 11 before it.
        require(NumericRanges.isValidWeight(grossWeight)) {
            "gross weight out of range for numeric(15,4): $grossWeight"
        }
        withContext(NonCancellable) {
            database.useWriterConnection { tx ->
                tx.immediateTransaction {
                    WeightUpdateTransaction2(this@OfflineItemRepository, itemId, this@OfflineItemRepository, grossWeight).run(this)
                }
            }
            changeQueue.record(
                change = Change.SetItemGross(itemId = itemId, grossWeight = grossWeight),
                accountId = accountId
            )
        }
    }

    override suspend fun setTareWeight(
        accountId: Uuid,
        itemId: Uuid,
        tareWeight: Weight
    ) {
        // Same numeric(15,4) bound as gross weight, validated before any write.
        require(NumericRanges.isValidWeight(tareWeight)) {
            "tare weight out of range for numeric(15,4): $tareWeight"
        }
        withContext(NonCancellable) {
            database.useWriterConnection { tx ->
                WeightUpdateLauncher(this@OfflineItemRepository, itemId, this@OfflineItemRepository, tareWeight).run(tx)
            }
            changeQueue.record(
                change = Change.SetItemTare(itemId = itemId, tareWeight = tareWeight),
                accountId = accountId
            )
        }
    }

    override suspend fun setDeductionWeight(
        accountId: Uuid,
        itemId: Uuid,
        deductionWeight: Weight
    ) {
        // Same numeric(15,4) bound as gross weight, validated before any write.
        require(NumericRanges.isValidWeight(deductionWeight)) {
            "deduction weight out of range for numeric(15,4): $deductionWeight"
        }
        withContext(NonCancellable) {
            // The raw connection is handed to runTransactor; no transaction is opened at this
            // level.
            database.useWriterConnection { tx ->
                ImmediateWeightUpdate(this@OfflineItemRepository, itemId, this@OfflineItemRepository, deductionWeight).runTransactor(tx)
            }
            changeQueue.record(
                change = Change.SetItemDeduction(itemId = itemId, deductionWeight = deductionWeight),
                accountId = accountId
            )
        }
    }

    override suspend fun setContamination(
        accountId: Uuid,
        itemId: Uuid,
        contamination: Percentage?
    ) {
        val min = Percentage.MIN
        val max = Percentage.MAX
        // Null passes the check and is written and recorded as null. Any non-null value must lie
        // within Percentage.MIN..MAX.
        require(contamination == null || contamination in min..max) {
            "contamination must be between 0 and 100: $contamination"
        }
        // Quantized once outside the write so the stored value and the recorded change carry the
        // identical number.
        val quantized = contamination?.quantizedForStorage()
        withContext(NonCancellable) {
            database.useWriterConnection { tx ->
                TransactionRunner(this@OfflineItemRepository, itemId, this@OfflineItemRepository, quantized).runTransaction(tx)
            }
            changeQueue.record(
                change = Change.SetItemContamination(itemId = itemId, contamination = quantized),
                accountId = accountId
            )
        }
    }

    override suspend fun setTicket(
        accountId: Uuid,
        itemId: Uuid,
        ticketId: Uuid
    ) {
        withContext(NonCancellable) {
            // A plain column update that moves the item to another ticket; observers of both
            // tickets' item lists see the change through their flows.
            itemDao.updateTicket(itemId, ticketId)
            changeQueue.record(
                change = Change.SetItemTicket(itemId = itemId, ticketId = ticketId),
                accountId = accountId
            )
        }
    }

    override suspend fun setPrice(
        accountId: Uuid,
        itemId: Uuid,
        price: Price,
        priorityPricing: Boolean
    ) {
        // numeric(13,4) leaves at most 9 digits before the point, a tighter bound than the weight
        // checks. An out-of-range price throws before anything is written.
        require(NumericRanges.isValidPrice(price)) {
            "price out of range for numeric(13,4): $price"
        }
        withContext(NonCancellable) {
            database.useWriterConnection { tx ->
                PriceUpdateLauncher(this@OfflineItemRepository, itemId, this@OfflineItemRepository, price, priorityPricing).run(tx)
            }
            changeQueue.record(
                change = Change.SetItemPrice(
                    itemId = itemId,
                    price = price,
                    priorityPricing = priorityPricing
                ),
                accountId = accountId
            )
        }
    }

    override suspend fun setNotes(
        accountId: Uuid,
        itemId: Uuid,
        notes: String
    ) {
        withContext(NonCancellable) {
            // Notes are not validated; any string, including an empty one, is stored and recorded
            // as given.
            itemDao.updateNotes(itemId, notes)
            changeQueue.record(
                change = Change.SetItemNotes(itemId = itemId, notes = notes),
                accountId = accountId
            )
        }
    }

    override suspend fun deleteItem(
        accountId: Uuid,
        itemId: Uuid
    ) {
        withContext(NonCancellable) {
            // The deletedAt instant is taken only for the change record; the DAO delete receives
            // just the id.
            itemDao.deleteById(itemId)
            changeQueue.record(
                change = Change.DeleteItem(itemId = itemId, deletedAt = Clock.System.now()),
                accountId = accountId
            )
        }
    }

    /**
     * Each report method forwards the site, range and filter unchanged; all grouping and summing
     * happens in the DAO query. The commodity variants return amount rows.
     */
    override suspend fun getCommoditySummaries(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<CommodityReportRow> = itemDao.monthlyAmountsForAccount(siteId, startDate, endDate, customFilter)

    /**
     * Ticket variants return weight rows grouped by account, mirroring the commodity summary
     * above.
     */
    override suspend fun getTicketSummaries(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<TicketReportRow> = itemDao.monthlyWeightsForAccount(siteId, startDate, endDate, customFilter)

    /**
     * Per-commodity amounts over the same inputs as the summaries.
     */
    override suspend fun getCommodityDetails(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<CommodityReportRow> = itemDao.monthlyAmountsForCommodity(siteId, startDate, endDate, customFilter)

    /**
     * Per-commodity weights, the weight counterpart of getCommodityDetails.
     */
    override suspend fun getTicketDetails(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<TicketReportRow> = itemDao.monthlyWeightsForCommodity(siteId, startDate, endDate, customFilter)

    /**
     * Amounts grouped by category rather than by commodity.
     */
    override suspend fun getCommodityBreakdown(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<CommodityReportRow> = itemDao.monthlyAmountsForCategory(siteId, startDate, endDate, customFilter)

    /**
     * Weights grouped by category, pairing with getCommodityBreakdown.
     */
    override suspend fun getTicketBreakdown(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<TicketReportRow> = itemDao.monthlyWeightsForCategory(siteId, startDate, endDate, customFilter)

    /**
     * Returns total rows rather than per-commodity or per-ticket rows, drawn from the
     * account-level commodity summaries query.
     */
    override suspend fun getCommodityTotals(
        siteId: Uuid,
        startDate: Instant,
        endDate: Instant,
        customFilter: Uuid
    ): List<TotalReportRow> = itemDao.commoditySummariesForAccount(siteId, startDate, endDate, customFilter)
}
