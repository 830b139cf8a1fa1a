package com.dortano.core.data

import com.dortano.core.model.Ticket2
import com.dortano.core.model.TicketAudit
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Audits raised on tickets: read from the cache; raising and resolving one is queued for the server. */
interface TicketAuditRepo {
    /**
     * Observed as Ticket2 values, while fetchAudits gives TicketAudit ones.
     */
    fun observeAudits(ticketId: Uuid): Flow<List<Ticket2>>

    suspend fun fetchAudits(ticketId: Uuid): List<TicketAudit>

    suspend fun createAudit(audit: TicketAudit, userId: Uuid)

    /**
     * Takes only the audit's id and who resolved it; the queued change adds the time.
     */
    suspend fun resolveAudit(auditId: Uuid, resolutionBy: Uuid)
}
