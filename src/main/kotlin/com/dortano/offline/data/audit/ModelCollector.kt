package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.coroutines.flow.FlowCollector

class ModelCollector(
    private val downstream: FlowCollector<Ticket>,
) : FlowCollector<TicketWithDetails> {
    /**
     * Suspends until downstream accepts the value.
     */
    override suspend fun emit(value: TicketWithDetails) {
        downstream.emit(toDomain(value))
    }
}
