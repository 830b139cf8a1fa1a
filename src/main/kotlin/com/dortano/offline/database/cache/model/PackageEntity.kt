/*
 * Maps a row of the package table. A package is a weighed unit with an optional commodity, gross
 * and tare weights, a unit of measure, a status and an optional type. It can also be tied to a
 * reconciliation, a shipment or another package.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant

/**
 * parentId holds another package's id, so packages can nest, and it defaults to null.
 * ShipmentWithRelations collects packages by shipment_id, so a package with a null shipmentId
 * belongs to no shipment.
 */
@Entity(tableName = "package")
data class PackageEntity(
    @PrimaryKey val id: PackageId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "commodity_id") val commodityId: CommodityId?,
    @ColumnInfo(name = "unit_of_measure") val unitOfMeasure: UnitOfMeasure,
    val gross: Weight?,
    val tare: Weight?,
    val notes: String?,
    @ColumnInfo(name = "package_type") val packageType: PackageType?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "created_by") val createdBy: UserId,
    @ColumnInfo(name = "reconciliation_id") val reconciliationId: ReconciliationId?,
    @ColumnInfo(name = "shipment_id") val shipmentId: ShipmentId?,
    val status: PackageStatus,
    @ColumnInfo(name = "parent_id") val parentId: PackageId? = null,
)
