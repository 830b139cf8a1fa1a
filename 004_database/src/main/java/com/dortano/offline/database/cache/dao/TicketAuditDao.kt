package com.dortano.offline.database.cache.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.dortano.offline.database.cache.model.TicketAuditDetail
import com.dortano.offline.database.cache.model.TicketAuditEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

@Dao
interface TicketAuditDao {
    @Upsert
    suspend fun upsertTicketAudits(items: List<TicketAuditEntity>)

    @Upsert
    suspend fun upsertTicketAudit(item: TicketAuditEntity)

    /**
     * Only moves last_revised_at forward. If revisedAt is equal to or earlier than the stored
     * value, the row stays unchanged. If the stored value is NULL, the comparison is not true and
     * no row is updated.
     */
    @Query(value = "UPDATE tickets SET last_revised_at = :revisedAt WHERE ticket_uuid = :ticketUuid AND last_revised_at < :revisedAt")
    suspend fun recordAudit(ticketUuid: Uuid, auditUuid: Uuid, revisedAt: Instant)

    @Query("SELECT * FROM tickets WHERE ticket_uuid = :ticketUuid")
    suspend fun findTicketAudits(ticketUuid: Uuid): List<TicketAuditEntity>

    /**
     * The constant all-NULL row is always part of the UNION, so every emission has at least one
     * row. Callers must tolerate a row whose fields are all null. UNION also drops duplicate sale
     * rows.
     */
    @Query(
        value = """
            SELECT sit.* 
            FROM (
                SELECT 
                   NULL ticket_uuid, 
                   NULL item_sku, 
                   NULL item_name, 
                   NULL item_description, 
                   NULL quantity, 
                   NULL unit, 
                   NULL net_weight_grams, 
                   NULL gross_weight_grams, 
                   NULL tare_weight_grams, 
                   NULL unit_price, 
                   NULL total_price, 
                   NULL notes, 
                   NULL revised_at
                UNION 
                SELECT 
                    ticket_uuid, 
                    item_sku, 
                    item_name, 
                    item_description, 
                    quantity, 
                    unit, 
                    net_weight_grams, 
                    gross_weight_grams, 
                    tare_weight_grams, 
                    unit_price, 
                    total_price, 
                    notes, 
                    occurred_at revised_at 
                FROM sale_item_tickets WHERE ticket_uuid = :uuid) 
            as sit
        """
    )
    /**
     * Room re-emits whenever sale_item_tickets changes.
     */
    fun observeAuditSummaries(uuid: Uuid): Flow<List<TicketAuditDetail>>
}
