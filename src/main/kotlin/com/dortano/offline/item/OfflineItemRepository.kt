/*
 * Keeps items in a local cache and records every edit for later delivery. Reads go straight to the
 * ItemDao, and the observe methods map its flows into model flows. Each write first updates the
 * cached row and then enqueues the matching Change, tagged with the site. Both steps run under
 * NonCancellable, so cancelling the caller cannot leave the cache changed while the change is left
 * out of the log. Where a write checks its input with require, the check runs first, so bad input
 * throws IllegalArgumentException before anything is written.
 */
package com.dortano.offline.item

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.ItemRepository
import com.dortano.core.data.ItemStore
import com.dortano.core.model.Change
import com.dortano.core.model.ItemId
import com.dortano.core.model.decimal.isValidWeight
import com.dortano.core.model.weight.WeightUnit
import com.dortano.offline.database.cache.dao.ItemDao
import com.dortano.offline.database.cache.model.ItemEntity
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The cache serves all reads and is updated first on writes, changes receives one Change per
 * write, and catalog is used only by createItem to look up the commodity.
 */
internal class OfflineItemRepository(
    private val cache: ItemDao,
    private val changes: ChangeLog,
    private val catalog: ItemStore,
) : ItemRepository {

    // --- Observation — cache flows, mapped ---

    override fun observeItem(id: UUID) =
        cache.observeItem(id).itemFlow()

    override fun observeItemDetails(id: UUID) =
        cache.observeItemDetails(id).itemDetailsFlow()

    override fun observeItemSummary(id: UUID) =
        cache.observeItemSummary(id).itemSummaryFlow()

    // --- Point queries — cache reads ---

    override suspend fun getItemTotals(id: UUID) = cache.getItemTotals(id)

    override suspend fun getItemWeights(id: UUID) = cache.getItemWeights(id)

    override suspend fun getItemCounts(id: UUID) = cache.getItemCounts(id)

    override suspend fun getItemPrices(id: UUID) = cache.getItemPrices(id)

    override suspend fun getItemTickets(id: UUID) = cache.getItemTickets(id)

    override suspend fun getItemNotes(id: UUID) = cache.getItemNotes(id)

    override suspend fun getItemsBetween(
        siteId: UUID,
        start: Instant,
        end: Instant,
    ) = cache.getItemsBetween(siteId, start, end)

    // --- Writes — cache update + Change enqueue, not cancellable ---

    override suspend fun createItem(
        commodityId: UUID,
        ticketId: UUID?,
        site: UUID,
    ): ItemId = withContext(NonCancellable) {
        // The time is read once, so the cached row and the CreateItem change carry the same
        // instant.
        val now = Clock.System.now()
        val id = ItemId()
        // The lookup runs before any write, so if it throws, no row is inserted and no change is
        // queued.
        val commodity = catalog.getCommodity(commodityId)

        cache.insert(
            ItemEntity(
                id.value, commodityId, ticketId, null, null, null, null,
                commodity.fqcn, 1, null, null, null, null, null,
                now, site, 0,
            ),
        )
        // The change takes its fqcn from the same commodity lookup as the cached row, so the two
        // agree.
        changes.enqueue(Change.CreateItem(id, ticketId, commodity.fqcn, now), site)
        // The id is generated here rather than by the database, so it is known before the insert
        // and can be put in the queued change.
        id
    }

    override suspend fun setCommodity(siteId: UUID,
        id: UUID,
        commodityId: UUID,
        weightUnit: WeightUnit,
        grossWeight: BigDecimal?,
    ) = withContext(NonCancellable) {
        // The commodity, weight unit and gross weight go through as one cache update and one
        // change, so they are never queued separately.
        cache.setCommodity(id, commodityId, weightUnit, grossWeight)
        changes.enqueue(Change.SetItemCommodity(id, commodityId, weightUnit, grossWeight), site = siteId)
    }

    override suspend fun setGross(siteId: UUID, id: UUID, value: BigDecimal?) {
        // The check runs outside withContext, so a rejected weight leaves both the cache and the
        // change log untouched.
        require(value.isValidWeight())
        withContext(NonCancellable) {
            cache.setGross(id, value)
            changes.enqueue(Change.SetItemGross(id, value), site = siteId)
        }
    }

    override suspend fun setTare(siteId: UUID, id: UUID, value: BigDecimal?) {
        require(value.isValidWeight())
        withContext(NonCancellable) {
            cache.setTare(id, value)
            changes.enqueue(Change.SetItemTare(id, value), site = siteId)
        }
    }

    override suspend fun setDeduction(siteId: UUID, id: UUID, value: BigDecimal?) {
        require(value.isValidWeight())
        withContext(NonCancellable) {
            cache.setDeduction(id, value)
            changes.enqueue(Change.SetItemDeduction(id, value), site = siteId)
        }
    }

    override suspend fun setContamination(siteId: UUID, id: UUID, percent: Int?) {
        // Null is allowed, and the range includes both ends: 0 and 100 pass, while -1 or 101 throw
        // before anything is written.
        require(percent == null || percent in 0..100)
        withContext(NonCancellable) {
            cache.setContamination(id, percent)
            changes.enqueue(Change.SetItemContamination(id, percent), site = siteId)
        }
    }

    override suspend fun setTicket(siteId: UUID, id: UUID, ticketId: UUID?) = withContext(NonCancellable) {
        cache.setTicket(id, ticketId)
        changes.enqueue(Change.SetItemTicket(id, ticketId), site = siteId)
    }

    override suspend fun setPrice(siteId: UUID, id: UUID, price: BigDecimal?) {
        // A price may have an exponent of at most 13.
        require(price == null || price.exponent <= 13)
        withContext(NonCancellable) {
            cache.setPrice(id, price)
            changes.enqueue(Change.SetItemPrice(id, price), site = siteId)
        }
    }

    override suspend fun setNotes(siteId: UUID, id: UUID, notes: String?) = withContext(NonCancellable) {
        cache.setNotes(id, notes)
        changes.enqueue(Change.SetItemNotes(id, notes), site = siteId)
    }

    /**
     * The delete time is read when the change is queued, after the cached row has already been
     * removed.
     */
    override suspend fun deleteItem(siteId: UUID, id: UUID) = withContext(NonCancellable) {
        cache.deleteItem(id)
        changes.enqueue(Change.DeleteItem(id, Clock.System.now()), site = siteId)
    }
}
