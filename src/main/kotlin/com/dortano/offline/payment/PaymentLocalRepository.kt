package com.dortano.offline.payment

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.PaymentRepository
import com.dortano.core.model.Change
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.PaymentModel
import com.dortano.offline.database.cache.dao.PaymentDao
import com.dortano.offline.database.cache.model.PaymentEntity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

class PaymentLocalRepository(
    private val cache: PaymentDao,
    private val remote: ChangeLog
) : PaymentRepository {

    override suspend fun createPayment(
        accountId: UUID,
        createdBy: UUID,
        ticketId: UUID,
        method: PaymentMethod,
        amount: BigDecimal,
        referenceNumber: String?
    ) {
        // Runs to completion even if the caller is cancelled.
        withContext(NonCancellable) {

            // One id and one timestamp are generated here and reused in both the cached row and
            // the logged change, so the two describe the same payment.
            val newPaymentId = PaymentId()
            val createdAt = Clock.System.now()

            // The insert comes first, so if it throws, the change is never appended.
            cache.insert(
                PaymentEntity(
                    id = newPaymentId,
                    accountId = accountId,
                    ticketId = ticketId,
                    paymentMethod = method,
                    amount = amount,
                    referenceNumber = referenceNumber,
                    createdAt = createdAt,
                    createdBy = createdBy
                )
            )
            // The change carries the same fields as the row except accountId, and credits the
            // change to the creator.
            remote.append(
                Change.CreatePayment(
                    paymentId = newPaymentId,
                    ticketId = ticketId,
                    method = method,
                    amount = amount,
                    referenceNumber = referenceNumber,
                    createdAt = createdAt,
                    createdBy = createdBy
                ),
                changedBy = createdBy
            )
        }
    }

    override suspend fun listPaymentsInRange(
        accountId: UUID,
        start: Instant,
        end: Instant,
        method: PaymentMethod?
    ): List<PaymentModel> {
        // The method filter is passed to the DAO as given, including null.
        return cache.listInRange(accountId, start, end, method)
            .map { toDomain(it) }
    }

    override suspend fun listPaymentsForAccount(
        accountId: UUID
    ): List<PaymentModel> {
        return cache.listForAccount(accountId)
            .map { toDomain(it) }
    }
}
