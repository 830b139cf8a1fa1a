/*
 * Wraps a TicketWithDetails flow as a Ticket flow, collecting the source through a fresh
 * ModelCollector each time.
 */
package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelFlow(
    private val source: Flow<TicketWithDetails>,
) : Flow<Ticket> {
    override suspend fun collect(collector: FlowCollector<Ticket>) {
        // Values reach the collector in source order, and a source exception propagates out of
        // this call.
        source.collect(ModelCollector(collector))
    }
}
