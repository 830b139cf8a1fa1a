package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of the server's `ticket_audit` table. */
@Serializable
data class TicketAuditDTO(
    val id: TicketAuditId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("ticket_id") val ticketId: TicketId,
    val reason: AuditReason,
    val note: String? = null,
    val resolved: Boolean = false,
    @SerialName("resolved_by") val resolvedBy: UserId? = null,
    @SerialName("resolved_at") val resolvedAt: Instant? = null,
    @SerialName("created_by") val createdBy: UserId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
