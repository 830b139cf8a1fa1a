/*
 * Maps one line of a ticket in the item table: its optional commodity, gross, tare and deduction
 * weights, price and pricing unit, charge and amount, plus who created it and who last changed it.
 * ItemRelation loads these rows through ticket_id and commodity_id.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.PricingUnit
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/**
 * contaminationPercentage has no ColumnInfo, so it is stored under that camelCase name while the
 * other multi-word columns use snake_case. commodityId is nullable, so a joined commodity can be
 * null. updatedAt, updatedByUserId and currency default to null, so constructor calls may leave
 * them out.
 */
@Entity(tableName = "item")
data class ItemEntity(
    @PrimaryKey val id: ItemId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "ticket_id") val ticketId: TicketId,
    @ColumnInfo(name = "commodity_id") val commodityId: CommodityId?,
    val gross: Weight?,
    val tare: Weight?,
    val price: Price?,
    @ColumnInfo(name = "pricing_unit") val pricingUnit: PricingUnit?,
    val deduction: Weight?,
    val contaminationPercentage: Percentage?,
    val charge: Money?,
    val notes: String?,
    @ColumnInfo(name = "reconciliation_id") val reconciliationId: ReconciliationId?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "created_by") val createdBy: UserId,
    @ColumnInfo(name = "is_manual_price") val isManualPrice: Boolean,
    val amount: Money?,
    @ColumnInfo(name = "item_type") val itemType: ItemType,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant? = null,
    @ColumnInfo(name = "updated_by_user_id") val updatedByUserId: UserId? = null,
    val currency: Currency? = null,
)
