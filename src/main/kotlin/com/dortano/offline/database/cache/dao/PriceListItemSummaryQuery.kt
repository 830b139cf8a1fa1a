/*
 * Loads price-list item summaries for one price list, optionally narrowed by a text filter and a
 * category, by stepping the same prepared statement twice on one connection. Between the passes,
 * two key maps gathered from the rows are handed to the shared queries object to load the related
 * commodities and tiers. The second pass then looks up each row's related data in those maps. The
 * order therefore matters: keys first, then the loads, then the reset statement stepped again.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PriceListItemEntity
import com.dortano.offline.database.cache.model.PriceListItemSummary
import com.dortano.offline.database.cache.model.PriceTierEntity

/**
 * Reads one [PriceListItemEntity] per row together with its
 * [CommodityEntity] and its [PriceTierEntity] rows.
 *
 * The statement is stepped twice: the first pass collects the keys of
 * the related rows, which are then loaded, and the second pass builds
 * the summaries.
 */
internal class PriceListItemSummaryQuery(
    private val sql: String,
    private val filter: String?,
    private val queries: PriceListCacheQueries,
    private val categoryId: CategoryId?,
    private val priceListId: PriceListId,
) : suspend (SQLiteConnection) -> List<PriceListItemSummary> {
    override suspend operator fun invoke(connection: SQLiteConnection): List<PriceListItemSummary> {
        val statement = connection.prepare(sql)
        try {
            // The filter is bound at the first three placeholders, the
            // category at the next two and the price list at the sixth.
            if (filter == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, filter)
            }
            if (filter == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, filter)
            }
            if (filter == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, filter)
            }
            // The category id is converted twice and bound at 4 and 5, so both placeholders
            // receive the same text, or NULL when the converter returns null for a null category.
            val categoryIdText = queries.converters.modelIdToString(categoryId)
            if (categoryIdText == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, categoryIdText)
            }
            val categoryIdTextAgain = queries.converters.modelIdToString(categoryId)
            if (categoryIdTextAgain == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, categoryIdTextAgain)
            }
            val priceListIdText = queries.converters.modelIdToString(priceListId)
            if (priceListIdText == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, priceListIdText)
            }

            // Column positions are looked up by name once, before any row is read. A missing
            // column makes the lookup throw before either pass begins.
            val columnIndexOfId = getColumnIndexOrThrow(statement, "id")
            val columnIndexOfCommodityId = getColumnIndexOrThrow(statement, "commodity_id")
            val columnIndexOfPriceListId = getColumnIndexOrThrow(statement, "price_list_id")
            val columnIndexOfAccountId = getColumnIndexOrThrow(statement, "account_id")
            val columnIndexOfEffectiveDate = getColumnIndexOrThrow(statement, "effective_date")
            val columnIndexOfPricingUnit = getColumnIndexOrThrow(statement, "pricing_unit")

            // First pass: collect the commodity keys and the item keys
            // whose tiers need to be loaded.
            val itemKeys = LinkedHashMap<String, CommodityEntity?>()
            // This map is keyed by item id text. Each list starts empty and is the same list later
            // attached to that item's summary, so whatever it holds after loading becomes the
            // item's tiers.
            val tiersBuilder = LinkedHashMap<String, MutableList<PriceTierEntity>>()
            while (statement.step()) {
                val tmpKey0 = statement.getText(columnIndexOfCommodityId)
                // Duplicate commodity ids collapse to one entry. For example, rows with
                // commodities A, B, A leave two keys, A then B, each mapped to null until the
                // commodities are loaded.
                itemKeys[tmpKey0] = null
                val tmpKey1 = statement.getText(columnIndexOfId)
                tiersBuilder.getOrPut(tmpKey1) { mutableListOf() }
            }
            // Rewinds the statement so the second loop sees the same rows from the start. The
            // bound parameters are kept, so nothing needs rebinding.
            statement.reset()

            // Both maps are passed in as they are and read back in the second pass, so they must
            // hold the related rows by the time that pass starts.
            queries.loadCommodities(connection, itemKeys)
            queries.loadTiers(connection, tiersBuilder)

            // Second pass: build the items, attach commodity + tiers.
            val result = mutableListOf<PriceListItemSummary>()
            while (statement.step()) {
                // Every entity column goes through a converter. A null column or a null converter
                // result aborts the whole call with an IllegalStateException, so no partial list
                // is returned.
                val idText = if (statement.isNull(columnIndexOfId)) null else statement.getText(columnIndexOfId)
                val idUuid = queries.converters.stringToUuid(idText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val commodityIdText = if (statement.isNull(columnIndexOfCommodityId)) null else statement.getText(columnIndexOfCommodityId)
                val commodityUuid = queries.converters.stringToUuid(commodityIdText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val rowPriceListIdText = if (statement.isNull(columnIndexOfPriceListId)) null else statement.getText(columnIndexOfPriceListId)
                val priceListUuid = queries.converters.stringToUuid(rowPriceListIdText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val accountIdText = if (statement.isNull(columnIndexOfAccountId)) null else statement.getText(columnIndexOfAccountId)
                val accountUuid = queries.converters.stringToUuid(accountIdText)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val effectiveDateText = if (statement.isNull(columnIndexOfEffectiveDate)) null else statement.getText(columnIndexOfEffectiveDate)
                val effectiveDate = queries.converters.stringToInstant(effectiveDateText)
                    ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val pricingUnitText = if (statement.isNull(columnIndexOfPricingUnit)) null else statement.getText(columnIndexOfPricingUnit)
                val pricingUnit = queries.converters.stringToPricingUnit(pricingUnitText)
                    ?: error("Expected NON-NULL 'com.dortano.core.model.weight.PricingUnit', but it was NULL.")
                // The commodity is looked up by the row's raw commodity id text, the same key
                // stored in the first pass, and the call fails if that entry is still null. Tiers
                // come from getValue, which finds the list created for this id in the first pass.
                val item = PriceListItemSummary(
                    item = PriceListItemEntity(
                        id = PriceListItemId(idUuid),
                        commodityId = CommodityId(commodityUuid),
                        priceListId = PriceListId(priceListUuid),
                        accountId = AccountId(accountUuid),
                        effectiveDate = effectiveDate,
                        pricingUnit = pricingUnit,
                    ),
                    commodity = itemKeys[statement.getText(columnIndexOfCommodityId)] ?: error("Relationship item 'commodity' was expected to be NON-NULL but is NULL in @Relation involving parent columns named 'commodity_id' and entityColumns named 'id''."),
                    priceTiers = tiersBuilder.getValue(statement.getText(columnIndexOfId)),
                )
                result.add(item)
            }
            // Summaries keep the statement's row order, one per row, even when several rows share
            // a commodity.
            return result
        } finally {
            statement.close()
        }
    }
}
