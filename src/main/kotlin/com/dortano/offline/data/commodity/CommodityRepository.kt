/*
 * Serves commodity reads from a local cache DAO and writes through a remote API. Every read
 * queries the DAO, once or as a Flow, and converts each row with CommodityMapper. Both write
 * methods call the API first, change the cache only on SyncOutcome.Success, and return the API
 * result unchanged.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.data.CommodityStore
import com.dortano.core.model.CommodityModel
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.CommodityApi
import com.dortano.offline.database.cache.dao.CacheKeyDao
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class CommodityRepository(
    private val cache: CacheKeyDao,
    private val api: CommodityApi,
) : CommodityStore {

    // The search term is wrapped for a LIKE match; null searches everything.
    fun observeSearch(organization: Uuid, search: String?): Flow<List<CommodityModel>> =
        cache.searchByName(organization, search?.let { "%$it%" }).map { rows ->
            rows.map { w -> CommodityMapper.withCategoryToModel(w) }
        }

    /**
     * Wraps the term the same way as observeSearch, but queries searchAllByName instead of
     * searchByName.
     */
    fun observeSearchAll(organization: Uuid, search: String?): Flow<List<CommodityModel>> =
        cache.searchAllByName(organization, search?.let { "%$it%" }).map { rows ->
            rows.map { w -> CommodityMapper.withCategoryToModel(w) }
        }

    override suspend fun getCommodity(uuid: Uuid): CommodityModel {
        // The caller must make sure the row is cached, because the !! throws a
        // NullPointerException when getById returns null.
        val entity = cache.getById(uuid)!!
        return CommodityMapper.withCategoryToModel(entity)
    }

    suspend fun getCommoditySave(uuid: Uuid): CommoditySave =
        CommodityMapper.entityToSave(cache.getEntityById(uuid)!!)

    /**
     * filterNotNull drops null emissions, so nothing is emitted while the row is absent, and a
     * later removal produces no update.
     */
    fun observeCommodity(uuid: Uuid): Flow<CommodityModel> =
        cache.observeById(uuid).filterNotNull().map { e ->
            CommodityMapper.withCategoryToModel(e)
        }

    suspend fun getCommodities(categoryUUID: Uuid): List<CommodityModel> {
        return cache.getChildren(categoryUUID).map { w -> CommodityMapper.withCategoryToModel(w) }
    }

    fun observeCommodities(categoryUUID: Uuid): Flow<List<CommodityModel>> =
        cache.observeChildren(categoryUUID).map { rows ->
            rows.map { w -> CommodityMapper.withCategoryToModel(w) }
        }

    fun observeCommodityGroup(categoryUUID: Uuid): Flow<List<CommodityModel>> =
        cache.observeGroup(categoryUUID).map { rows ->
            rows.map { w -> CommodityMapper.withCategoryToModel(w) }
        }

    fun observeCommodityTree(categoryUUID: Uuid): Flow<List<CommodityModel>> =
        cache.observeTree(categoryUUID).map { rows ->
            rows.map { w -> CommodityMapper.withCategoryToModel(w) }
        }

    /**
     * NonCancellable lets the API call and the cache insert finish together even if the caller is
     * cancelled, so a save the server accepted still reaches the cache.
     */
    suspend fun saveCommodity(commodity: CommoditySave): SyncOutcome<Unit> = withContext(NonCancellable) {
        val result = api.saveCommodity(commodity)
        if (result is SyncOutcome.Success) {
            // A failed outcome leaves the cache untouched.
            cache.insert(CommodityMapper.saveToEntity(commodity))
        }
        result
    }

    suspend fun syncCommodity(uuid: Uuid): SyncOutcome<Unit> = withContext(NonCancellable) {
        // Sends the current instant with the sync request.
        val result = api.syncCommodity(uuid, Clock.System.now())
        if (result is SyncOutcome.Success) {
            // After a successful sync the cached row is removed, so getCommodity for this uuid
            // then throws until the row is cached again.
            cache.deleteById(uuid)
        }
        result
    }
}
