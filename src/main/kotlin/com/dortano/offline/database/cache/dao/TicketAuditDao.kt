package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert
import com.dortano.core.model.AccountId
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.TicketAuditDetail
import com.dortano.offline.database.cache.model.TicketAuditEntity
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface TicketAuditDao {
    @Upsert
    suspend fun upsertTicketAudits(items: List<TicketAuditEntity>)

    @Upsert
    suspend fun upsertTicketAudit(item: TicketAuditEntity)

    /**
     * Marks one audit resolved, by whom and when.
     */
    @Query("UPDATE ticket_audit SET resolved = 1, resolved_by = :resolvedBy, resolved_at = :resolvedAt WHERE id = :auditId")
    suspend fun recordAudit(auditId: TicketAuditId, resolvedBy: UserId, resolvedAt: Instant)

    /** The account the audit belongs to, null when the audit is not cached. */
    @Query("SELECT account_id FROM ticket_audit WHERE id = :auditId")
    suspend fun findAccountId(auditId: TicketAuditId): AccountId?

    @Query("SELECT * FROM ticket_audit WHERE ticket_id = :ticketId AND resolved = 0")
    suspend fun findTicketAudits(ticketId: TicketId): List<TicketAuditEntity>

    @Query("SELECT * FROM ticket_audit WHERE ticket_id = :ticketId")
    suspend fun findByTicket(ticketId: TicketId): List<TicketAuditEntity>

    /**
     * The account's unresolved audits, newest first, each with its ticket's serial numbers and
     * status and the name of the user who raised it. Room re-emits whenever ticket_audit, ticket
     * or user changes.
     */
    @Query(
        value = """
            SELECT ta.*,
                   t.serial_number AS serial_number,
                   t.tentative_serial_number AS tentative_serial_number,
                   t.status AS ticket_status,
                   u.name AS created_by_name
            FROM ticket_audit ta
            LEFT JOIN ticket t ON t.id = ta.ticket_id
            LEFT JOIN user u ON u.id = ta.created_by_user_id
            WHERE ta.account_id = :accountId AND ta.resolved = 0
            ORDER BY ta.created_at DESC
        """
    )
    fun observeAuditSummaries(accountId: AccountId): Flow<List<TicketAuditDetail>>

    /** The ticket's audits, resolved or not, newest first, with the same details. */
    @Query(
        value = """
            SELECT ta.*,
                   t.serial_number AS serial_number,
                   t.tentative_serial_number AS tentative_serial_number,
                   t.status AS ticket_status,
                   u.name AS created_by_name
            FROM ticket_audit ta
            LEFT JOIN ticket t ON t.id = ta.ticket_id
            LEFT JOIN user u ON u.id = ta.created_by_user_id
            WHERE ta.ticket_id = :ticketId
            ORDER BY ta.created_at DESC
        """
    )
    fun observeByTicket(ticketId: TicketId): Flow<List<TicketAuditDetail>>
}
