/*
 * Converts a cached payment row to the domain model, copying every field except accountId, which
 * the model does not receive.
 */
package com.dortano.offline.payment

import com.dortano.core.model.PaymentModel
import com.dortano.offline.database.cache.model.PaymentEntity

fun toDomain(entity: PaymentEntity) = PaymentModel(
    id = entity.id,
    ticketId = entity.ticketId,
    paymentMethod = entity.paymentMethod,
    amount = entity.amount,
    referenceNumber = entity.referenceNumber,
    createdAt = entity.createdAt,
    createdBy = entity.createdBy,
)
