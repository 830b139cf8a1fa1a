/*
 * Caches price lists, their items and their weight tiers, and reads them back for pricing and
 * browsing. Lists belong to an account and items belong to a list. An item's tiers are always
 * rewritten as a whole through replacePriceTiers, which both item-with-tier methods call after the
 * items are upserted. findPriceSnapshot picks the single tier formula that applies to a commodity
 * at a given weight and moment.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Upsert
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListRecord
import com.dortano.core.model.price.PriceSnapshot
import com.dortano.core.model.price.PriceTierRecord
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.PriceListItemEntity
import com.dortano.offline.database.cache.model.PriceListItemSummary
import com.dortano.offline.database.cache.model.PriceTierEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Offline caching DAO for price lists, tiers, and snapshot lookup.
 */
@Dao
interface PriceListDao {
    @Upsert
    suspend fun upsertPriceList(entity: PriceListEntity)

    @Upsert
    suspend fun upsertPriceLists(entities: List<PriceListEntity>)

    /**
     * The Flow emits the current rows, then emits again whenever Room sees price_list change; an
     * account with no lists yields an empty list.
     */
    @Query("SELECT * FROM price_list WHERE account_id = :customerUuid")
    fun observePriceLists(customerUuid: Uuid): Flow<List<PriceListEntity>>

    /**
     * A one-shot read that returns the same rows as observePriceLists.
     */
    @Query("SELECT * FROM price_list WHERE account_id = :customerUuid")
    suspend fun findPriceLists(customerUuid: Uuid): List<PriceListEntity>

    /**
     * The account's default price list, null when it has none.
     */
    @Query("SELECT id FROM price_list WHERE account_id = :uuid AND is_default LIMIT 1")
    suspend fun findPriceListId(uuid: Uuid): PriceListId?

    @Transaction
    @Query("DELETE FROM price_list WHERE id IN (:ids)")
    suspend fun deletePriceLists(ids: List<PriceListId>)

    @Upsert
    suspend fun upsertPriceListItem(entity: PriceListItemEntity)

    /**
     * Runs in one transaction, so if replacing the tiers fails, the item upsert is rolled back as
     * well.
     */
    @Transaction
    suspend fun upsertPriceListItemWithTiers(
        item: PriceListItemEntity,
        tiers: List<PriceTierEntity>
    ) {
        upsertPriceListItem(item)
        replacePriceTiers(item.id, tiers)
    }

    @Upsert
    suspend fun upsertPriceListItems(items: List<PriceListItemEntity>)

    @Upsert
    suspend fun upsertPriceTiers(tiers: List<PriceTierEntity>)

    @Query("DELETE FROM price_tier WHERE price_list_item_id = :itemId")
    suspend fun deletePriceTiersFor(itemId: PriceListItemId)

    /**
     * An empty tiers list leaves the item with no tiers. Being one transaction, readers never see
     * the item between the delete and the insert.
     */
    @Transaction
    suspend fun replacePriceTiers(itemId: PriceListItemId, tiers: List<PriceTierEntity>) {
        // The upsert alone would keep old tiers whose ids are missing from the new list, so the
        // delete must come first.
        deletePriceTiersFor(itemId)
        upsertPriceTiers(tiers)
    }

    /**
     * Upserts the items first, then replaces the tiers of each item
     * (an item without an entry in the map gets no tiers).
     */
    @Transaction
    suspend fun upsertPriceListItemsWithTiers(
        items: List<PriceListItemEntity>,
        tiersByItemId: Map<PriceListItemId, List<PriceTierEntity>>
    ) {
        // Map entries whose key matches none of the items are ignored.
        upsertPriceListItems(items)
        items.forEach { item ->
            replacePriceTiers(item.id, tiersByItemId[item.id].orEmpty())
        }
    }

    /**
     * Among the list's items for the commodity that are effective at or before at, this keeps
     * tiers whose band min_weight <= weight < max_weight, with a null max meaning open-ended. The
     * latest effective date wins, and ties go to the highest min_weight. For example, with bands 0
     * to 10 and 10 to null, a weight of 10 fails the first band (10 > 10 is false) and matches the
     * second. The 'subsec' datetime calls compare times with fractional seconds. Null when no row
     * fits.
     */
    @Query(
        value = """
            SELECT t.formula_json AS price, i.pricing_unit AS pricingUnit
            FROM price_list_item i
            INNER JOIN price_tier t ON t.price_list_item_id = i.id
            WHERE i.commodity_id = :commodityId
              AND i.price_list_id = :priceListId
              AND datetime(i.effective_date, 'subsec') <= datetime(:at, 'subsec')
              AND t.min_weight <= :weight
              AND (t.max_weight IS NULL OR t.max_weight > :weight)
            ORDER BY datetime(i.effective_date, 'subsec') DESC, t.min_weight DESC
            LIMIT 1
        """
    )
    suspend fun findPriceSnapshot(
        commodityId: Uuid,
        priceListId: Uuid,
        weight: Long,
        at: Instant,
    ): PriceSnapshot?

    @Query(
        value = """
            SELECT i.price_list_id, i.commodity_id, t.min_weight
            FROM price_tier t
            INNER JOIN price_list_item i ON i.id = t.price_list_item_id
            WHERE i.account_id = :accountId
            ORDER BY t.min_weight
        """
    )
    /**
     * Rows come back in ascending order of lowest weight.
     */
    suspend fun findPriceTiers(accountId: AccountId): List<PriceTierRecord>

    /** The account's weight bands with their formulas. */
    @Query(
        value = """
            SELECT i.price_list_id, i.commodity_id, t.min_weight, t.formula_json
            FROM price_tier t
            INNER JOIN price_list_item i ON i.id = t.price_list_item_id
            WHERE i.account_id = :accountId
        """
    )
    /**
     * No ORDER BY, so row order is not fixed, unlike findPriceTiers. Items without tiers are
     * dropped by the inner join.
     */
    suspend fun getRecords(accountId: Uuid): List<PriceListRecord>

    /**
     * The price list's items whose commodity matches the LIKE pattern [query] by name or button
     * name (all when null), in one category or all (when [categoryId] is null), by commodity name.
     */
    @Query(
        value = """
            SELECT i.*
            FROM price_list_item i
            INNER JOIN commodity c ON c.id = i.commodity_id
            WHERE (:query IS NULL OR c.name LIKE :query OR c.button_name LIKE :query)
              AND (:categoryId IS NULL OR c.category_id = :categoryId)
              AND i.price_list_id = :priceListUuid
            ORDER BY c.name
        """
    )
    /**
     * The query is bound as is, so any % or _ wildcards must already be in it. Items whose
     * commodity row is not cached are left out by the inner join.
     */
    fun observeItemsByQuery(
        categoryId: Uuid?,
        query: String?,
        priceListUuid: Uuid,
    ): Flow<List<PriceListItemSummary>>
}
