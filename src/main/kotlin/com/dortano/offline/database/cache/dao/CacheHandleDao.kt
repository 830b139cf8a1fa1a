package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import com.dortano.offline.database.cache.model.BuyerEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for buyers.
 */
public interface CacheHandleDao {
    public suspend fun upsert(entities: List<BuyerEntity>)

    public suspend fun upsert(entity: BuyerEntity)

    /** Throws when no buyer has this id. */
    public suspend fun getById(uuid: Uuid): BuyerEntity

    /**
     * Like getById, it expects the buyer to exist: an emission with no matching row throws and
     * ends the flow.
     */
    public fun observeById(uuid: Uuid): Flow<BuyerEntity>

    /** The account's buyers by name. */
    public fun pagingSource(buyBatchUuid: Uuid): PagingSource<Int, BuyerEntity>
}
