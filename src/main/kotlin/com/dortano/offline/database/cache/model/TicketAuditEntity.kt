/*
 * Maps an audit raised on a ticket, with a reason, an optional note, its creator and creation
 * time, and a resolved flag.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/**
 * resolvedBy and resolvedAt are nullable, so an unresolved audit can be stored with both null.
 * TicketAuditDetail embeds this row and adds fields taken from the ticket and the author.
 */
@Entity(tableName = "ticket_audit")
data class TicketAuditEntity(
    @PrimaryKey val id: TicketAuditId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "ticket_id") val ticketId: TicketId,
    val reason: AuditReason,
    val note: String?,
    val resolved: Boolean,
    @ColumnInfo(name = "resolved_by") val resolvedBy: UserId?,
    @ColumnInfo(name = "resolved_at") val resolvedAt: Instant?,
    @ColumnInfo(name = "created_by_user_id") val createdByUserId: UserId,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
)
