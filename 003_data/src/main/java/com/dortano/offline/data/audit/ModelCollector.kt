package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.FlowCollector

class ModelCollector(
    private val downstream: FlowCollector<Ticket>,
) : FlowCollector<CacheTicket> {
    override suspend fun emit(value: CacheTicket) {
        // Exactly one Ticket per CacheTicket, emitted in the same order, suspending while
        // downstream handles it.
        downstream.emit(CacheTicketMapper.toTicket(value))
    }
}
