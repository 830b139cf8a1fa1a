/*
 * Converts package data between layers. A network DTO becomes a cache entity, and a cached package
 * joined with its commodity and pictures becomes a change line.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.core.model.PackageId
import com.dortano.core.network.model.PackageDTO
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.PackageEntity

fun PackageDTO.toPackageEntity(): PackageEntity {
    // Only packages that are not deleted can become entities. A DTO with a non-null deletedAt
    // throws IllegalStateException, so callers must filter deleted packages out first.
    check(deletedAt == null)
    return PackageEntity(
        id = PackageId(id),
        accountId = accountId,
        commodityId = commodityId,
        unitOfMeasure = unitOfMeasure,
        gross = gross,
        tare = tare,
        notes = notes,
        packageType = packageType,
        createdAt = createdAt,
        createdBy = createdBy,
        reconciliationId = reconciliationId,
        shipmentId = shipmentId,
        status = status,
        parentId = parentId,
    )
}

fun PackageWithDetails.toPackageItem(): ChangeLine {
    return ChangeLine(
        id = `package`.id,
        shipmentId = `package`.shipmentId,
        commodityId = commodity?.id,
        commodityName = commodity?.name,
        measure = `package`.unitOfMeasure,
        createdAt = `package`.createdAt,
        gross = `package`.gross,
        notes = `package`.notes,
        packageType = `package`.packageType,
        pictures = pictures.map { toModel(it) },
        tare = `package`.tare,
        status = `package`.status,
    )
}
