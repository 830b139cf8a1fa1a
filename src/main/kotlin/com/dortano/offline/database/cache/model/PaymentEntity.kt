/*
 * Maps one payment recorded against a ticket, with its method, amount, optional reference number,
 * a void flag, and its creation time and creator.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/**
 * Two column names differ from their property names: paymentMethod is stored as payment_type and
 * voided as void, so raw SQL must use the column names.
 */
@Entity(tableName = "payment")
data class PaymentEntity(
    @PrimaryKey val id: PaymentId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "ticket_id") val ticketId: TicketId,
    @ColumnInfo(name = "payment_type") val paymentMethod: PaymentMethod,
    val amount: Money,
    @ColumnInfo(name = "reference_number") val referenceNumber: String?,
    @ColumnInfo(name = "void") val voided: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "created_by") val createdBy: UserId,
)
