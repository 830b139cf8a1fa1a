/*
 * Turns a cached package row, joined with its commodity, into the app's Package model.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.Package
import com.dortano.offline.database.cache.model.PackageWithDetails

/** The app's model of a cached package, with its commodity's name. */
fun mapToPackage(details: PackageWithDetails): Package = with(details.`package`) {
    // Copies the package row's fields as they are; commodityName is null when no commodity row
    // came with the package.
    Package(
        id = id,
        accountId = accountId,
        commodityId = commodityId,
        commodityName = details.commodity?.name,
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
    )
}
