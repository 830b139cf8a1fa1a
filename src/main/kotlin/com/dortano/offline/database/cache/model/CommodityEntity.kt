/*
 * Declares the commodity table row: one account's commodity, with its category, unit of measure,
 * display colors and trade flags.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.UnitOfMeasure

/**
 * categoryId is required, so every commodity names a category. Room stores the isVehicle,
 * purchasable, sellable and publicPrice flags as integer columns.
 */
@Entity(tableName = "commodity")
data class CommodityEntity(
    @PrimaryKey val id: CommodityId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val name: String,
    @ColumnInfo(name = "button_name") val buttonName: String?,
    @ColumnInfo(name = "category_id") val categoryId: CategoryId,
    @ColumnInfo(name = "unit_of_measure") val unitOfMeasure: UnitOfMeasure,
    @ColumnInfo(name = "is_vehicle") val isVehicle: Boolean,
    @ColumnInfo(name = "text_color") val textColor: String?,
    @ColumnInfo(name = "background_color") val backgroundColor: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    @ColumnInfo(name = "public_price") val publicPrice: Boolean,
)
