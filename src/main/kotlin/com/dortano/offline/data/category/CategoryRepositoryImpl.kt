/*
 * Serves categories from a local cache table kept per user, while saves and deletes go to the
 * remote API first. Reads and the observed stream map cached entities to models. The cache is
 * written only after the API returns success, so a failed remote call leaves it as it was.
 */
package com.dortano.offline.data.category

import com.dortano.core.data.CategoryRepository
import com.dortano.core.model.Category
import com.dortano.core.model.CategorySave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.CategoryApi
import com.dortano.offline.database.cache.dao.CacheZoneDao
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

public class CategoryRepositoryImpl(
    private val dao: CacheZoneDao,
    private val api: CategoryApi,
) : CategoryRepository {

    /**
     * The mapped lists are compared with equals, so a cache change that yields an equal list emits
     * nothing.
     */
    override fun observeCategories(userUuid: Uuid): Flow<List<Category>> =
        dao.observe(userUuid).map { entities -> entities.map(::toModel) }.distinctUntilChanged()

    override suspend fun getCategory(uuid: Uuid): Category? =
        dao.getById(uuid)?.let(::toModel)

    override suspend fun getCategoryByName(userUuid: Uuid, name: String): Category? =
        dao.getByName(userUuid, name)?.let(::toModel)

    override suspend fun getCategories(userUuid: Uuid): List<Category> =
        dao.getAll(userUuid).map(::toModel)

    override suspend fun saveCategory(save: CategorySave): SyncOutcome<Unit> {
        // Category names are limited to 50 characters.
        require(save.name.length <= 50)
        // The remote call and the local update finish even if the caller is cancelled.
        return withContext(NonCancellable) {
            val outcome = api.saveCategory(save)
            // Any other outcome is returned as is, and the cache is not touched.
            if (outcome is SyncOutcome.Success) {
                dao.upsert(toEntity(save))
            }
            outcome
        }
    }

    override suspend fun deleteCategory(uuid: Uuid): SyncOutcome<Unit> =
        withContext(NonCancellable) {
            // The delete time is taken from the system clock when this call runs.
            val outcome = api.deleteCategory(uuid, Clock.System.now())
            if (outcome is SyncOutcome.Success) {
                dao.deleteById(uuid)
            }
            outcome
        }
}
