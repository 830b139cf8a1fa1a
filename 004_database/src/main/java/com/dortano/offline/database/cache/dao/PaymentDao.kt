package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.dortano.core.model.PaymentMethod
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

    @Query("DELETE FROM payment WHERE id = :id")
    suspend fun deletePaymentById(id: Uuid)

    /**
     * BETWEEN includes both ends, so payments exactly at startDate or endDate are returned; a null
     * method or accountId drops that filter, and the newest payments come first.
     */
    @Query(
        """SELECT *
              FROM payment 
              WHERE customer_id = :customerId 
                AND payment_date BETWEEN :startDate AND :endDate
                AND (:method IS NULL OR payment_method = :method)
                AND (:accountId IS NULL OR created_by_account_id = :accountId)
              ORDER BY payment_date DESC"""
    )
    suspend fun findPayments(
        customerId: Uuid,
        startDate: Instant,
        endDate: Instant,
        method: PaymentMethod?,
        accountId: Uuid?
    ): List<PaymentEntity>

    /**
     * No date filter or ordering, so row order is whatever SQLite returns.
     */
    @Query("""SELECT * FROM payment WHERE customer_id = :customerId""")
    suspend fun findPaymentsForCustomer(
        customerId: Uuid,
    ): List<PaymentEntity>
}
