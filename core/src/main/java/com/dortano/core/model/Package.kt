package com.dortano.core.model

import com.dortano.core.common.value.Weight
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant

/** A package (a box, bale, trailer or container of one commodity) as the app reads it. */
data class Package(
    val id: PackageId,
    val accountId: AccountId,
    val commodityId: CommodityId?,
    val commodityName: String?,
    val unitOfMeasure: UnitOfMeasure,
    val gross: Weight?,
    val tare: Weight?,
    val notes: String?,
    val packageType: PackageType?,
    val createdAt: Instant,
    val createdBy: UserId,
    val reconciliationId: ReconciliationId?,
    val shipmentId: ShipmentId?,
    val status: PackageStatus,
)

/** A package as a line of a shipment or a reconciliation, with its commodity's name and pictures. */
data class ChangeLine(
    val id: PackageId,
    val shipmentId: ShipmentId?,
    val commodityId: CommodityId?,
    val commodityName: String?,
    val measure: UnitOfMeasure,
    val createdAt: Instant,
    val gross: Weight?,
    val notes: String?,
    val packageType: PackageType?,
    val pictures: List<Picture>,
    val tare: Weight?,
    val status: PackageStatus,
) {
    /** The net weight: gross less tare, a missing one counting as zero. */
    val weight: Weight get() = (gross ?: Weight.zero()) - (tare ?: Weight.zero())
}
