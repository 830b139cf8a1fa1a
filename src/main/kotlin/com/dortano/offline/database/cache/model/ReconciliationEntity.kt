/*
 * Maps a weight reconciliation of one commodity, with an amount, an adjustment, optional notes,
 * and its creation time and creator.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/**
 * Items and packages point at a reconciliation through their own reconciliation_id columns; amount
 * and adjustment are both non-null weights.
 */
@Entity(tableName = "reconciliation")
data class ReconciliationEntity(
    @PrimaryKey val id: ReconciliationId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "commodity_id") val commodityId: CommodityId,
    val amount: Weight,
    val adjustment: Weight,
    val notes: String?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "created_by") val createdBy: UserId,
)
