/*
 * Adapts a collector of TicketAuditDetail lists into one of List<T>, mapping each row with
 * rowToSummary before forwarding.
 */
package com.dortano.offline.data.audit

import com.dortano.offline.database.cache.model.TicketAuditDetail
import kotlinx.coroutines.flow.FlowCollector

class CacheListCollector<T>(
    private val downstream: FlowCollector<List<T>>,
) : FlowCollector<List<TicketAuditDetail>> {
    /**
     * Each emitted list is mapped whole and in order, so an empty list is forwarded as an empty
     * list.
     */
    override suspend fun emit(value: List<TicketAuditDetail>) {
        @Suppress("UNCHECKED_CAST")
        downstream.emit(value.map { rowToSummary(it) } as List<T>)
    }
}
