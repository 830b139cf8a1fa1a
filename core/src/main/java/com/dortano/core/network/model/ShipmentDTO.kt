package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentStatus
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `bill_of_lading` table (shipments). */
@Serializable
data class ShipmentDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("shipping_date") val shippingDate: LocalDate? = null,
    @SerialName("due_date") val dueDate: LocalDate? = null,
    @SerialName("carrier_id") val carrierId: CarrierId? = null,
    @SerialName("buyer_id") val buyerId: BuyerId? = null,
    val status: ShipmentStatus,
    @SerialName("seal_number") val sealNumber: String? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
