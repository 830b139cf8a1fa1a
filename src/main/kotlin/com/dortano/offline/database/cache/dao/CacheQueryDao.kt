package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import com.dortano.offline.database.cache.model.CarrierEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for carriers.
 */
public interface CacheQueryDao {
    /**
     * Writes with INSERT OR REPLACE, so a carrier whose id already exists is overwritten in every
     * column.
     */
    public suspend fun upsert(entities: List<CarrierEntity>)

    public suspend fun upsert(entity: CarrierEntity)

    /** Throws when no carrier has this id. */
    public suspend fun findById(uuid: Uuid): CarrierEntity

    /**
     * Errors when no carrier has this id, including after the row is deleted while being observed.
     */
    public fun observeById(uuid: Uuid): Flow<CarrierEntity>

    /** The account's carriers by name. */
    public fun pagingSource(accountId: Uuid): PagingSource<Int, CarrierEntity>
}
