package com.dortano.core.model

import com.dortano.core.model.weight.UnitOfMeasure
import kotlinx.serialization.Serializable

/** A commodity with the name of its category. */
data class CommodityModel(
    val id: CommodityId,
    val name: String,
    val buttonName: String?,
    val accountId: AccountId?,
    val categoryId: CategoryId,
    val categoryName: String,
    val unitOfMeasure: UnitOfMeasure,
    val isVehicle: Boolean,
    val textColor: String?,
    val backgroundColor: String?,
)

/** A commodity as the app saves it. */
@Serializable
data class CommoditySave(
    val id: CommodityId,
    val accountId: AccountId,
    val name: String,
    val buttonName: String?,
    val categoryId: CategoryId,
    val unitOfMeasure: UnitOfMeasure,
    val isVehicle: Boolean,
    val textColor: String?,
    val backgroundColor: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    val publicPrice: Boolean,
)
