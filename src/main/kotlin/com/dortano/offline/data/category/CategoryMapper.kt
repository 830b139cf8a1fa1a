/*
 * Converts categories between their network, save-request, cache-entity and domain shapes; both
 * toEntity variants build a CategoryEntity, and toModel leaves out the account id.
 */
package com.dortano.offline.data.category

import com.dortano.core.model.Category
import com.dortano.core.model.CategorySave
import com.dortano.core.network.model.CategoryDTO
import com.dortano.offline.database.cache.model.CategoryEntity

fun toEntity(dto: CategoryDTO) = dto.run {
    // Throws IllegalStateException for a deleted DTO, so deleted items must be filtered out before
    // mapping.
    check(deletedAt == null) //Handle in CategorySyncRepository
    CategoryEntity(
        id,
        accountId,
        name,
        textColor,
        backgroundColor
    )
}

fun toEntity(save: CategorySave) = save.run {
    CategoryEntity(
        id,
        accountId,
        name,
        textColor,
        backgroundColor
    )
}

fun toModel(entity: CategoryEntity) = Category(
    entity.id,
    entity.name,
    entity.textColor,
    entity.backgroundColor
)
