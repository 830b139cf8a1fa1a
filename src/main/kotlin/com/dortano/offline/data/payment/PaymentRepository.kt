/*
 * Keeps a ticket's payments in the local cache and records each new one as a change. createPayment
 * builds one entity, saves it through the DAO and then hands a matching CreatePayment change to
 * the recorder under the same account. The read methods pass their filters straight to the DAO and
 * map each cached row to the core payment model through PaymentMapper.
 */
package com.dortano.offline.data.payment

import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.PaymentRepository as CorePaymentRepository
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.dao.PaymentDao
import com.dortano.offline.database.cache.model.PaymentEntity
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PaymentRepository internal constructor(
    private val dao: PaymentDao,
    private val changes: ChangeRecorder
) : CorePaymentRepository {

    /**
     * Running under NonCancellable means a cancelled caller does not stop the block part way, so
     * the cache write and the recorded change are not split by cancellation.
     */
    suspend fun createPayment(
        accountId: Uuid,
        createdBy: Uuid,
        ticketId: Uuid,
        paymentMethod: PaymentMethod,
        amount: Long,
        referenceNumber: String?,
    ): Unit = withContext(NonCancellable) {
        // One id and timestamp are shared by the cached row and the recorded change so both
        // describe the same payment.
        val id = PaymentId()
        // The clock is read once, so the entity's createdAt and the change's createdAt are the
        // same instant.
        val createdAt = Clock.System.now()
        var payment = PaymentEntity(
            id = id,
            accountId = AccountId(accountId),
            ticketId = TicketId(ticketId),
            paymentMethod = paymentMethod,
            amount = Money(amount),
            referenceNumber = referenceNumber,
            voided = false,
            createdAt = createdAt,
            createdBy = UserId(createdBy)
        )
        // The row is cached before the change is recorded; if the insert throws, no change is
        // recorded.
        dao.savePayment(payment)
        // The change carries the plain Uuids and the Long amount, while the cached entity wraps
        // the same values in AccountId, TicketId, UserId and Money.
        changes.record(
            change = Change.CreatePayment(
                id = id,
                ticketId = ticketId,
                paymentMethod = paymentMethod,
                amount = amount,
                referenceNumber = referenceNumber,
                createdAt = createdAt,
                createdBy = createdBy,
            ),
            accountId = accountId
        )
    }

    /**
     * Null paymentMethod or ticketId are passed through to the DAO unchanged.
     */
    override suspend fun findByPeriod(
        accountId: Uuid,
        from: Instant,
        to: Instant,
        paymentMethod: PaymentMethod?,
        ticketId: Uuid?
    ) = dao
        .findByPeriod(accountId, from, to, paymentMethod, ticketId)
        .map(PaymentMapper::toModel)

    /**
     * The ticket id is wrapped as a TicketId before the DAO lookup, and each row is mapped the
     * same way as in findByPeriod.
     */
    override suspend fun findByTicketId(id: Uuid) = dao
        .findPaymentsForCustomer(TicketId(id))
        .map(PaymentMapper::toModel)
}
