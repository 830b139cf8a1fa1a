/*
 * Maps cache entities to models, dropping the account id, and maps saves to entities, passing
 * every field positionally.
 */
package com.dortano.offline.quickword

import com.dortano.core.model.QuickWord
import com.dortano.core.model.QuickWordSave
import com.dortano.offline.database.cache.model.QuickWordEntity

internal fun QuickWordEntity.toModel() = QuickWord(
    id,
    order,
    value,
    textColor,
    backgroundColor
)

internal fun QuickWordSave.toEntity() = QuickWordEntity(
    id,
    accountId,
    order,
    value,
    textColor,
    backgroundColor
)
