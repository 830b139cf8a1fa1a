/*
 * Lets a collector of category models receive cache entity lists by converting each entity with
 * toModel and forwarding the result as one list.
 */
package com.dortano.offline.category

import com.dortano.core.model.Category
import com.dortano.offline.data.category.toModel
import com.dortano.offline.database.cache.model.CategoryEntity
import kotlinx.coroutines.flow.FlowCollector

class CategoryListCollector(
    private val downstream: FlowCollector<List<Category>>,
) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        downstream.emit(
            value = value.map {
                toModel(it)
            },
        )
    }
}
