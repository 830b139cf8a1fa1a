package com.dortano.core.data

import com.dortano.core.model.Payment
import com.dortano.core.model.PaymentMethod
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Payments taken on tickets, read from the cache. */
interface PaymentRepository {
    /** The account's payments that are not void, between [from] and [to] inclusive, oldest first. */
    suspend fun findByPeriod(
        accountId: Uuid,
        from: Instant,
        to: Instant,
        paymentMethod: PaymentMethod?,
        ticketId: Uuid?,
    ): List<Payment>

    /** The ticket's payments that are not void. */
    suspend fun findByTicketId(id: Uuid): List<Payment>
}
