/*
 * Copies payments field by field between three forms: the network DTO becomes a cache entity, and
 * the cache entity becomes the domain model.
 */
package com.dortano.offline.data.payment

import com.dortano.core.model.Payment
import com.dortano.core.model.PaymentId
import com.dortano.core.network.model.PaymentDTO
import com.dortano.offline.database.cache.model.PaymentEntity

object PaymentMapper {
    /**
     * Wraps the raw DTO id in PaymentId and copies the DTO's void flag into voided.
     */
    fun toEntity(dto: PaymentDTO): PaymentEntity = PaymentEntity(
        id = PaymentId(dto.id),
        accountId = dto.accountId,
        amount = dto.amount,
        createdAt = dto.createdAt,
        createdBy = dto.createdBy,
        ticketId = dto.ticketId,
        paymentMethod = dto.paymentMethod,
        referenceNumber = dto.referenceNumber,
        voided = dto.void,
    )

    /**
     * The entity id is already a PaymentId. accountId is not copied, so the resulting model holds
     * no account.
     */
    fun toModel(entity: PaymentEntity): Payment = Payment(
        id = entity.id,
        ticketId = entity.ticketId,
        paymentMethod = entity.paymentMethod,
        amount = entity.amount,
        referenceNumber = entity.referenceNumber,
        isVoid = entity.voided,
        createdAt = entity.createdAt,
        createdBy = entity.createdBy,
    )
}
