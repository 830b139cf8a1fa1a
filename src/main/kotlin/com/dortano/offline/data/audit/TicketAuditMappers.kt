/*
 * Converts ticket-audit records between the network DTO, the cache entity and the core model, and
 * builds a Ticket2 summary from a cached detail row. The DTO's createdBy goes into the entity's
 * createdByUserId. The entity fields accountId, ticketId, reason and note pair with the model's
 * tenantId, auditLocation, auditReason and resolution in both directions, so entityToModel and
 * modelToEntity copy the same ten fields back and forth.
 */
package com.dortano.offline.data.audit

import com.dortano.core.model.TicketAudit
import com.dortano.core.model.Ticket2
import com.dortano.core.network.model.TicketAuditDTO
import com.dortano.offline.database.cache.model.TicketAuditDetail
import com.dortano.offline.database.cache.model.TicketAuditEntity

// Mappers between the ticket-audit DTO, cache entity and model.

fun dtoToEntity(dto: TicketAuditDTO): TicketAuditEntity = TicketAuditEntity(
    id = dto.id,
    accountId = dto.accountId,
    ticketId = dto.ticketId,
    reason = dto.reason,
    note = dto.note,
    resolved = dto.resolved,
    resolvedBy = dto.resolvedBy,
    resolvedAt = dto.resolvedAt,
    createdByUserId = dto.createdBy,
    createdAt = dto.createdAt,
)

/**
 * Used by fetchAudits and by rowToSummary, so changing a field pairing here changes both the audit
 * lists and the paged summaries.
 */
fun entityToModel(entity: TicketAuditEntity): TicketAudit = TicketAudit(
    id = entity.id,
    tenantId = entity.accountId,
    auditLocation = entity.ticketId,
    auditReason = entity.reason,
    resolution = entity.note,
    resolved = entity.resolved,
    resolvedBy = entity.resolvedBy,
    resolvedAt = entity.resolvedAt,
    createdBy = entity.createdByUserId,
    createdAt = entity.createdAt,
)

/**
 * createAudit upserts this result, so any model field left out here never reaches the cache.
 */
fun modelToEntity(audit: TicketAudit): TicketAuditEntity = TicketAuditEntity(
    id = audit.id,
    accountId = audit.tenantId,
    ticketId = audit.auditLocation,
    reason = audit.auditReason,
    note = audit.resolution,
    resolved = audit.resolved,
    resolvedBy = audit.resolvedBy,
    resolvedAt = audit.resolvedAt,
    createdByUserId = audit.createdBy,
    createdAt = audit.createdAt,
)

/**
 * PagingMapCollector calls this once per item of each emitted page; only the nested ticket is
 * converted, through entityToModel, while the other four fields are copied straight from the row.
 */
fun rowToSummary(row: TicketAuditDetail): Ticket2 =
    Ticket2(
        ticket = entityToModel(row.entity),
        itemCount = row.serialNumber,
        totalActual = row.tentativeSerialNumber,
        highestInsurance = row.ticketStatus,
        totalDeflected = row.createdByName,
    )
