package com.dortano.offline.database.cache.dao

import com.dortano.core.model.CommodityId
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for commodities; every read that returns CommodityWithCategory carries the row's category.
 */
public interface CacheKeyDao {
    public suspend fun insert(entity: CommodityEntity)

    public suspend fun insertAll(entities: List<CommodityEntity>)

    /**
     * Sorted by name; a null category or search text turns that filter off.
     */
    public fun observeByCategory(categoryId: Uuid?, searchText: String?): Flow<List<CommodityWithCategory>>

    public fun observePurchasableByCategory(categoryId: Uuid?, searchText: String?): Flow<List<CommodityWithCategory>>

    public fun observeByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>>

    public fun observePurchasableByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>>

    public fun observeSellableByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>>

    /**
     * Null when no commodity has this id. getEntityById gives the same row without its category.
     */
    public suspend fun getById(id: Uuid): CommodityWithCategory?

    public suspend fun getEntityById(id: Uuid): CommodityEntity?

    public fun observeById(id: Uuid): Flow<CommodityWithCategory?>

    public suspend fun getAllByAccount(accountId: Uuid): List<CommodityWithCategory>

    /**
     * The account's purchasable commodities whose name or button name is LIKE [pattern], sorted by
     * name; a null pattern gives them all. [searchAllByName] is the same, purchasable or not.
     */
    public fun searchByName(accountId: Uuid, pattern: String?): Flow<List<CommodityWithCategory>>

    public fun searchAllByName(accountId: Uuid, pattern: String?): Flow<List<CommodityWithCategory>>

    /**
     * A category's commodities, sorted by name; observeChildren, observeGroup and observeTree emit
     * the same list (categories hold no categories, so the tree is that one level).
     */
    public suspend fun getChildren(categoryId: Uuid): List<CommodityWithCategory>

    public fun observeChildren(categoryId: Uuid): Flow<List<CommodityWithCategory>>

    public fun observeGroup(categoryId: Uuid): Flow<List<CommodityWithCategory>>

    public fun observeTree(categoryId: Uuid): Flow<List<CommodityWithCategory>>

    public suspend fun deleteById(id: Uuid)

    public suspend fun deleteByIds(ids: List<CommodityId>)
}
