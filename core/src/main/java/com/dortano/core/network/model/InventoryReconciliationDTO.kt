package com.dortano.core.network.model

import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `inventory_reconciliation` table: a commodity's count and adjustment. */
@Serializable
data class InventoryReconciliationDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("commodity_id") val commodityId: CommodityId,
    val amount: Weight,
    val adjustment: Weight,
    val notes: String? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by") val createdBy: UserId,
)
