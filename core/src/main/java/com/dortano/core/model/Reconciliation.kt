package com.dortano.core.model

import com.dortano.core.common.value.Weight
import kotlin.time.Instant

/** An inventory reconciliation: a commodity's counted stock and the adjustment it called for. */
data class Reconciliation(
    val id: ReconciliationId,
    val commodityId: CommodityId,
    val amount: Weight,
    val adjustment: Weight,
    val notes: String?,
    val createdAt: Instant,
    val createdBy: UserId,
)
