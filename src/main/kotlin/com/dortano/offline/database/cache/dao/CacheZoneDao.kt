/*
 * Declares category access scoped by account: observe returns a Flow that follows the account's
 * categories, while the get calls read once and upsert, insertAll and the deletes change rows.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.CategoryId
import com.dortano.offline.database.cache.model.CategoryEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for categories. Lists are the account's categories ordered by name.
 */
public interface CacheZoneDao {
    public fun observe(accountId: Uuid): Flow<List<CategoryEntity>>

    /**
     * Looks up by id alone, so the result may belong to any account; null when no row has that id.
     */
    public suspend fun getById(id: Uuid): CategoryEntity?

    public suspend fun getByName(accountId: Uuid, name: String): CategoryEntity?

    public suspend fun getAll(accountId: Uuid): List<CategoryEntity>

    public suspend fun upsert(entity: CategoryEntity)

    public suspend fun insertAll(entities: List<CategoryEntity>)

    public suspend fun deleteById(id: Uuid)

    public suspend fun deleteByIds(ids: List<CategoryId>)
}
