package com.dortano.core.model

import com.dortano.core.common.value.Money
import kotlin.time.Instant

/** A payment taken on a ticket. */
data class Payment(
    val id: PaymentId,
    val ticketId: TicketId,
    val paymentMethod: PaymentMethod,
    val amount: Money,
    val referenceNumber: String?,
    val isVoid: Boolean,
    val createdAt: Instant,
    val createdBy: UserId,
)
