/*
 * Exposes cached ticket audit rows as a flow of ticket lists; upstream is collected anew each time
 * a caller collects.
 */
package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket2
import com.dortano.offline.database.cache.model.TicketAuditDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each list from upstream reaches the caller through CacheListCollector.
 */
class TicketListFlow(private val upstream: Flow<List<TicketAuditDetail>>) : Flow<List<Ticket2>> {

    override suspend fun collect(stringFlow: FlowCollector<List<Ticket2>>) {
        // Each collection wraps the caller's collector in its own new CacheListCollector.
        upstream.collect(CacheListCollector(stringFlow))
    }
}
