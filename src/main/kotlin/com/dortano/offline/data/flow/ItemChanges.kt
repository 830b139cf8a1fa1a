package com.dortano.offline.data.flow

import com.dortano.core.model.ItemId
import com.dortano.offline.database.cache.model.ItemEntity

/**
 * Item changes split into [updates] (item entities) and [deletes] (item IDs).
 */
internal data class ItemChanges(
    val updates: List<ItemEntity>,
    val deletes: List<ItemId>
)
