package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `vehicle` table; a set [deletedAt] marks a deleted vehicle. */
@Serializable
data class VehicleDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("customer_id") val customerId: CustomerId? = null,
    @SerialName("plate_number") val plateNumber: String? = null,
    @SerialName("plate_state") val plateState: String? = null,
    val make: String? = null,
    val model: String? = null,
    val color: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val description: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)
