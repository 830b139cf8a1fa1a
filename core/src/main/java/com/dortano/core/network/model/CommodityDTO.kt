package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `commodity` table; a set [deletedAt] marks a deleted commodity. */
@Serializable
data class CommodityDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
    @SerialName("button_name") val buttonName: String? = null,
    @SerialName("category_id") val categoryId: CategoryId,
    @SerialName("unit_of_measure") val unitOfMeasure: UnitOfMeasure,
    @SerialName("is_vehicle") val isVehicle: Boolean = false,
    @SerialName("text_color") val textColor: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    val purchasable: Boolean = true,
    val sellable: Boolean = true,
    @SerialName("public_price") val publicPrice: Boolean = false,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
