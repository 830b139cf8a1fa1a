/*
 * Maps reconciliation data between layers by copying fields of the same name. A cache entity
 * becomes the domain model, and a network DTO becomes a cache entity.
 */
package com.dortano.offline.data.reconciliation

import com.dortano.core.model.Reconciliation
import com.dortano.core.model.ReconciliationId
import com.dortano.core.network.model.InventoryReconciliationDTO
import com.dortano.offline.database.cache.model.ReconciliationEntity

/**
 * The entity's accountId is not carried into the domain model.
 */
fun ReconciliationEntity.toReconciliation() =
    Reconciliation(
        id = id,
        commodityId = commodityId,
        amount = amount,
        adjustment = adjustment,
        notes = notes,
        createdAt = createdAt,
        createdBy = createdBy,
    )

/**
 * The DTO's raw id is wrapped in a ReconciliationId; all other fields are copied unchanged.
 */
fun InventoryReconciliationDTO.toEntity() =
    ReconciliationEntity(
        id = ReconciliationId(id),
        accountId = accountId,
        commodityId = commodityId,
        amount = amount,
        adjustment = adjustment,
        notes = notes,
        createdAt = createdAt,
        createdBy = createdBy,
    )
