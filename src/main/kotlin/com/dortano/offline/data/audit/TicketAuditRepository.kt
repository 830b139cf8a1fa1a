/*
 * Serves ticket audits from the local cache, and on each write stores the row and then queues a
 * matching change event under the audit's account. Reads go straight to the DAO: observeAudits
 * hands the DAO's live stream to TicketListFlow, and fetchAudits maps a one-shot query through
 * entityToModel. In both writes the DAO is called before the recorder, and both run to completion
 * even if the caller is cancelled.
 */
package com.dortano.offline.data.audit

import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.TicketAuditRepo
import com.dortano.core.model.Change
import com.dortano.core.model.Ticket2
import com.dortano.core.model.TicketAudit
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.dao.TicketAuditDao
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * [TicketAuditRepo] backed by [TicketAuditDao]. Writes run under [NonCancellable]
 * and are recorded as [Change] events through [changeSink].
 */
class TicketAuditRepository(
    private val dao: TicketAuditDao,
    private val changeSink: ChangeRecorder,
) : TicketAuditRepo {

    /**
     * The plain Uuid is wrapped in TicketId for the DAO; the emitted lists are whatever
     * TicketListFlow produces from the DAO's stream.
     */
    override fun observeAudits(ticketId: Uuid): Flow<List<Ticket2>> =
        TicketListFlow(dao.observeByTicket(TicketId(ticketId)))

    /**
     * If the DAO finds no rows, the result is an empty list.
     */
    override suspend fun fetchAudits(ticketId: Uuid): List<TicketAudit> =
        dao.findByTicket(TicketId(ticketId)).map(::entityToModel)

    override suspend fun createAudit(
        audit: TicketAudit,
        userId: Uuid,
    ) {
        withContext(NonCancellable) {
            // The upsert comes first; if it throws, the change is never recorded.
            dao.upsertTicketAudit(modelToEntity(audit))
            // The event carries only the creation fields, with no resolved state, and is keyed by
            // tenantId's uuid; if that uuid is null, !! throws after the upsert has already been
            // stored.
            changeSink.record(
                Change.CreateTicketAuditEvent(
                    audit.id,
                    audit.tenantId,
                    audit.auditLocation,
                    audit.auditReason,
                    audit.resolution,
                    audit.createdAt,
                    audit.createdBy,
                ),
                audit.tenantId.uuid!!,
            )
        }
    }

    override suspend fun resolveAudit(auditId: Uuid, resolutionBy: Uuid) {
        withContext(NonCancellable) {
            // Read once, so the cached row and the queued event carry the same timestamp.
            val now = Clock.System.now()
            // An unknown auditId, or an account without a uuid, throws here before any write, so
            // nothing is updated or queued.
            val accountId = dao.findAccountId(TicketAuditId(auditId))!!.uuid!!
            // Stores the resolver and the time on the cached audit before the change is queued.
            dao.recordAudit(TicketAuditId(auditId), UserId(resolutionBy), now)
            // The resolver goes in the change as resolvedBy; the change is queued under the
            // audit's account, the queue the sender sends.
            changeSink.record(
                Change.ResolveTicketAuditEvent(
                    id = auditId,
                    resolvedBy = resolutionBy,
                    resolvedAt = now,
                ),
                accountId,
            )
        }
    }
}
