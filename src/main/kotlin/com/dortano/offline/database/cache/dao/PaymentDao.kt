package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.offline.database.cache.model.PaymentEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid

@Dao
interface PaymentDao {
    /**
     * REPLACE overwrites an existing payment with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePayment(payment: PaymentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePayments(payments: List<PaymentEntity>)

    /**
     * Voids every payment of the ticket; the rows stay, flagged void.
     */
    @Query("UPDATE payment SET void = true WHERE ticket_id = :ticketId")
    suspend fun deletePaymentById(ticketId: TicketId)

    /**
     * The account's payments that are not void, oldest first; a null bound, method or location
     * drops that filter. Both bounds are inclusive.
     */
    @Query(
        """SELECT payment.*
              FROM payment
              JOIN ticket ON ticket.id = payment.ticket_id
              WHERE payment.account_id = :accountId
                AND (:method IS NULL OR payment_type == :method)
                AND (:fromDate IS NULL OR payment.created_at >= :fromDate)
                AND (:toDate IS NULL OR payment.created_at <= :toDate)
                AND NOT void
                AND (:locationId IS NULL OR ticket.location_id = :locationId)
              ORDER BY payment.created_at ASC"""
    )
    suspend fun findPayments(
        accountId: AccountId,
        fromDate: Instant?,
        toDate: Instant?,
        method: PaymentMethod?,
        locationId: LocationId?
    ): List<PaymentEntity>

    /**
     * The ticket's payments that are not void; no ordering, so row order is whatever SQLite
     * returns.
     */
    @Query("""SELECT * FROM payment WHERE ticket_id = :ticketId AND NOT void""")
    suspend fun findPaymentsForCustomer(
        ticketId: TicketId,
    ): List<PaymentEntity>

    /**
     * The account's payments that are not void, oldest first; a null method or ticket drops that
     * filter. Both bounds are inclusive.
     */
    @Query(
        """SELECT * FROM payment
              WHERE account_id = :accountId
                AND created_at >= :from
                AND created_at <= :to
                AND (:paymentMethod IS NULL OR payment_type == :paymentMethod)
                AND (:ticketId IS NULL OR ticket_id = :ticketId)
                AND NOT void
              ORDER BY created_at ASC"""
    )
    suspend fun findByPeriod(
        accountId: Uuid,
        from: Instant,
        to: Instant,
        paymentMethod: PaymentMethod?,
        ticketId: Uuid?
    ): List<PaymentEntity>
}
