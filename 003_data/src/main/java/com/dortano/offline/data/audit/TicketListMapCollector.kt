package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.FlowCollector

internal class TicketListMapCollector<T : Any>(
    private val collector: FlowCollector<ImmutableList<Ticket>>,
) : FlowCollector<List<CacheTicket>> {
    /**
     * An empty source list yields an empty immutable list; item order is kept because map
     * preserves order.
     */
    override suspend fun emit(value: List<CacheTicket>) {
        collector.emit(value.map(TicketMapper::toTicket).toImmutableList())
    }
}
