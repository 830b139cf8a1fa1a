/*
 * Serves categories from the local cache DAO as core models and writes saves and deletions to that
 * DAO, pairing each write with a change-log entry. Lookups return null when the DAO finds no row.
 * Deletion checks the reference DAO first and refuses while any reference remains. Both writes run
 * the DAO call and the log entry inside one non-cancellable block.
 */
package com.dortano.offline.category

import com.dortano.core.data.CategoryStore
import com.dortano.core.data.ChangeLog
import com.dortano.core.model.Category
import com.dortano.core.model.CategorySave
import com.dortano.core.model.Change
import com.dortano.offline.database.cache.dao.CategoryDao
import com.dortano.offline.database.cache.dao.CategoryReferenceDao
import com.dortano.offline.database.cache.model.CategoryEntity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.datetime.Clock
import java.util.UUID

class CategoryRepository(
    private val dao: CategoryDao,
    private val referenceDao: CategoryReferenceDao,
    private val changeLog: ChangeLog,
) : CategoryStore {
    fun observeCategory(
        categoryId: UUID,
    ): Flow<List<Category>> = CategoryFlowMapper(dao.observeCategory(categoryId))
        .distinctUntilChanged()

    suspend fun getCategory(categoryId: UUID): Category? {
        return dao.getCategory(categoryId)?.let {
            CategoryMapper.toCategory(it)
        }
    }

    suspend fun getCategoryByName(
        categoryId: UUID,
        name: String,
    ): Category? {
        return dao.getCategoryByName(categoryId, name)?.let {
            CategoryMapper.toCategory(it)
        }
    }

    suspend fun getCategories(
        accountId: UUID,
    ): List<Category> {
        return dao.getCategories(accountId).map {
            CategoryMapper.toCategory(it)
        }
    }

    suspend fun deleteCategory(
        accountId: UUID,
        categoryId: UUID,
    ): Boolean {
        // A category that is still referenced is not deleted.
        if (referenceDao.getReferences(categoryId).isNotEmpty()) {
            // Nothing is deleted or logged here, and false lets the caller tell a refused delete
            // from a completed one.
            return false
        }
        // Without NonCancellable, cancelling the caller between these two calls could delete the
        // row yet leave no log entry.
        withContext(NonCancellable) {
            dao.deleteCategory(categoryId)
            changeLog.add(
                change = Change.DeleteCategory(
                    categoryId = categoryId,
                    timestamp = Clock.System.now(),
                    syncId = null,
                ),
                accountId = accountId,
            )
        }
        return true
    }

    override suspend fun saveCategory(
        accountId: UUID,
        categorySave: CategorySave,
    ) {
        // A name of 51 characters throws IllegalArgumentException before any write, while 50 is
        // still accepted.
        require(categorySave.name.length <= 50)
        withContext(NonCancellable) {
            dao.saveCategory(
                categoryEntity = CategoryEntity(
                    id = categorySave.id,
                    accountId = categorySave.accountId,
                    name = categorySave.name,
                    textColor = categorySave.textColor,
                    backgroundColor = categorySave.backgroundColor,
                    syncStatus = 0,
                ),
            )
            // The log entry is keyed by the accountId parameter, while the stored entity takes
            // categorySave.accountId.
            changeLog.add(
                change = Change.SaveCategory(
                    categorySave = categorySave,
                ),
                accountId = accountId,
            )
        }
    }
}
