/*
 * Converts quick word data between the network DTO, the save model, the cache entity and the
 * shared item by copying fields by name.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.model.QuickWordItem
import com.dortano.core.model.QuickWordSave
import com.dortano.core.network.model.QuickWordDTO
import com.dortano.offline.database.cache.model.QuickWordEntity

/**
 * The item gets id, location, rank, value and colours, but the entity's accountId is not carried
 * over.
 */
fun QuickWordEntity.toSharedModel(): QuickWordItem = QuickWordItem(
    id = id,
    locationId = locationId,
    rank = rank,
    value = this.value,
    textColor = this.textColor,
    backgroundColor = this.backgroundColor
)

fun QuickWordSave.toEntity(): QuickWordEntity = QuickWordEntity(
    id = this.id,
    accountId = this.accountId,
    locationId = this.locationId,
    rank = this.rank,
    value = this.value,
    textColor = this.textColor,
    backgroundColor = this.backgroundColor
)

/**
 * Mirrors the save conversion, so remote and locally saved words produce entities of the same
 * shape.
 */
fun QuickWordDTO.toEntity(): QuickWordEntity = QuickWordEntity(
    id = this.id,
    accountId = this.accountId,
    locationId = this.locationId,
    rank = this.rank,
    value = this.value,
    textColor = this.textColor,
    backgroundColor = this.backgroundColor
)
