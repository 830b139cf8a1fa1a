package com.dortano.core.network.model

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
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `package` table; a set [deletedAt] marks a deleted package. */
@Serializable
data class PackageDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("parent_id") val parentId: PackageId? = null,
    @SerialName("commodity_id") val commodityId: CommodityId? = null,
    @SerialName("unit_of_measure") val unitOfMeasure: UnitOfMeasure,
    val gross: Weight? = null,
    val tare: Weight? = null,
    val notes: String? = null,
    @SerialName("package_type") val packageType: PackageType? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by") val createdBy: UserId,
    @SerialName("reconciliation_id") val reconciliationId: ReconciliationId? = null,
    @SerialName("shipment_id") val shipmentId: ShipmentId? = null,
    val status: PackageStatus,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
