package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `payment` table; [void] marks a voided payment. */
@Serializable
data class PaymentDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    val amount: Money,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by") val createdBy: UserId,
    @SerialName("ticket_id") val ticketId: TicketId,
    @SerialName("payment_method") val paymentMethod: PaymentMethod,
    @SerialName("reference_number") val referenceNumber: String? = null,
    val void: Boolean = false,
    @SerialName("modified_at") val modifiedAt: Instant,
)
