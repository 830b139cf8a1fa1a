/*
 * Holds one fetch's category entities to upsert and ids to remove.
 */
package com.dortano.offline.data.category

import com.dortano.core.model.CategoryId
import com.dortano.offline.database.cache.model.CategoryEntity

internal data class CategoryResult(
    val updated: List<CategoryEntity>,
    val deleted: List<CategoryId>
)
