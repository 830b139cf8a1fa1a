package com.dortano.core.data

import com.dortano.core.model.Category
import com.dortano.core.model.CategorySave
import com.dortano.core.model.SyncOutcome
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's commodity categories: read from the cache, saved and deleted on the server. */
interface CategoryRepository {
    /**
     * Keyed by the user's id, not by a category id.
     */
    fun observeCategories(userUuid: Uuid): Flow<List<Category>>

    suspend fun getCategory(uuid: Uuid): Category?

    suspend fun getCategoryByName(userUuid: Uuid, name: String): Category?

    suspend fun getCategories(userUuid: Uuid): List<Category>

    /**
     * Goes to the server rather than the queue, so a failed save shows in the outcome.
     */
    suspend fun saveCategory(save: CategorySave): SyncOutcome<Unit>

    /**
     * Deleted on the server, with its failure reported in the outcome.
     */
    suspend fun deleteCategory(uuid: Uuid): SyncOutcome<Unit>
}
