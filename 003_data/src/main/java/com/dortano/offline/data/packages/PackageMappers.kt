package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.core.network.model.PackageDTO
import com.dortano.offline.data.picture.PictureMapper
import com.dortano.offline.database.cache.model.CacheEntry
import com.dortano.offline.database.cache.model.PackageEntity

fun PackageDTO.toPackageEntity(): PackageEntity {
    // Throws IllegalStateException when the package carries a deletion time, so deleted packages
    // never become cached entities.
    check(deletedAt == null)
    return PackageEntity(
        id = id,
        accountId = accountId,
        commodityId = commodityId,
        unitOfMeasure = unitOfMeasure,
        gross = gross,
        tare = tare,
        notes = notes,
        packageType = packageType,
        createdAt = createdAt,
        createdBy = createdBy,
        reconciled = reconciled,
        shipmentId = shipmentId,
        status = status,
    )
}

/**
 * A missing commodity leaves both commodityId and commodityName null. Pictures keep their stored
 * order, and none gives an empty list.
 */
fun CacheEntry.toPackageItem(): ChangeLine {
    return ChangeLine(
        id = packageEntity.id,
        shipmentId = packageEntity.shipmentId,
        commodityId = commodity?.id,
        commodityName = commodity?.name,
        measure = packageEntity.unitOfMeasure,
        createdAt = packageEntity.createdAt,
        gross = packageEntity.gross,
        notes = packageEntity.notes,
        packageType = packageEntity.packageType,
        pictures = pictures.map { PictureMapper.toModel(it) },
        tare = packageEntity.tare,
        status = packageEntity.status,
    )
}
