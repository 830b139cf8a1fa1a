package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Upsert
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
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

    @Query("SELECT * FROM price_lists WHERE customer_uuid = :customerUuid")
    fun observePriceLists(customerUuid: Uuid): Flow<List<PriceListEntity>>

    @Query("SELECT * FROM price_lists WHERE customer_uuid = :customerUuid")
    suspend fun findPriceLists(customerUuid: Uuid): List<PriceListEntity>

    /**
     * Returns null when no price list has this uuid.
     */
    @Query("SELECT id FROM price_lists WHERE uuid = :uuid")
    suspend fun findPriceListId(uuid: Uuid): PriceListId?

    @Transaction
    @Query("DELETE FROM price_lists WHERE id IN (:ids)")
    suspend fun deletePriceLists(ids: List<PriceListId>)

    @Upsert
    suspend fun upsertPriceListItem(entity: PriceListItemEntity)

    /**
     * The item and its tiers are written in one transaction, so a failure while replacing tiers
     * also rolls back the item upsert. The item is written first so its tiers are stored against a
     * current row.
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
     * Deleting before upserting means tiers left out of the list are removed rather than kept. An
     * empty list therefore clears all tiers for the item.
     */
    @Transaction
    suspend fun replacePriceTiers(itemId: PriceListItemId, tiers: List<PriceTierEntity>) {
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
        upsertPriceListItems(items)
        // An item with no entry in the map gets an empty list, so any tiers it already had are
        // deleted.
        items.forEach { item ->
            replacePriceTiers(item.id, tiersByItemId[item.id].orEmpty())
        }
    }

    /**
     * Picks the price break with the largest quantity that does not exceed the line quantity. For
     * example, with breaks at 1, 10 and 50 and a line quantity of 25, the row for 10 is returned.
     * Returns null when every break is above the line quantity or the customer has no matching
     * item.
     */
    @Query(
        value = """
            SELECT
              pli.quantity AS quantity,
              pli.price_list_uuid AS priceListUuid
            FROM price_list_items pli
            INNER JOIN items i ON i.id = pli.item_id
            WHERE pli.customer_uuid = :customerUuid
              AND i.uuid = :itemUuid
              AND pli.quantity <= :lineQuantity
            ORDER BY pli.quantity DESC
            LIMIT 1
        """
    )
    suspend fun findPriceSnapshot(
        customerUuid: Uuid,
        itemUuid: Uuid,
        lineQuantity: Long,
        clock: Instant,
    ): PriceSnapshot?

    @Query(
        value = """
            SELECT
              pli.quantity AS quantity,
              ptn.*
            FROM price_list_items pli
            INNER JOIN price_tiers ptn
              ON ptn.price_list_item_id = pli.id
            WHERE pli.uuid = :priceListItemUuid
            ORDER BY pli.quantity
        """
    )
    /**
     * Rows come back in ascending order of item quantity.
     */
    suspend fun findPriceTiers(priceListItemUuid: Uuid): List<PriceTierRecord>

    /**
     * The derived clientFilter table has two rows, the customer uuid and NULL. This lets the joins
     * consider both customer-specific rows and rows where customer_uuid is NULL. Results are
     * shuffled and capped at 20, so repeated emissions can list different items.
     */
    @Query(
        value = """
            SELECT
                i.uuid AS uuid,
                i.sku AS sku,
                i.name AS name,
                i.description AS description,
                pl.uuid AS priceListUuid,
                pl.name AS priceListName,
                pli.quantity AS quantity
              FROM (
                  SELECT :customerUuid customerUuid
                   UNION
                  SELECT NULL
              ) AS clientFilter
              INNER JOIN price_lists pl
                  ON (pl.customer_uuid = :customerUuid OR pl.customer_uuid IS NULL)
              LEFT OUTER JOIN price_list_items pli
                    ON pli.`page` = 0
                   AND pli.customer_uuid = clientFilter.customerUuid
                   AND pli.price_list_uuid = pl.uuid
              INNER JOIN items i
                  ON pli.item_id = i.id
              WHERE clientFilter.customerUuid IS NULL
                  OR pli.customer_uuid IS NOT NULL
                  AND (
                      i.sku LIKE :query ||'%'
                      OR i.name LIKE '%' || :query || '%'
                      OR i.description LIKE '%' || :query || '%'
                      OR EXISTS(SELECT * FROM item_categories c where c.item_id = pli.item_id AND c.name LIKE '%' || :query || '%')
                  )
              ORDER BY RANDOM()
              LIMIT 20
        """
    )
    /**
     * Room re-emits this Flow whenever the queried tables change, reshuffling the results each
     * time.
     */
    fun observeItemsByQuery(
        customerUuid: Uuid,
        query: String,
        priceListUuid: Uuid,
    ): Flow<List<PriceListItemSummary>>
}
