/*
 * Turns each emitted list of TicketWithDetails into an immutable list of Ticket and forwards it,
 * so downstream sees one list per upstream list.
 */
package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.FlowCollector

internal class TicketListMapCollector<T : Any>(
    private val collector: FlowCollector<ImmutableList<Ticket>>,
) : FlowCollector<List<TicketWithDetails>> {
    override suspend fun emit(value: List<TicketWithDetails>) {
        // An empty list is still forwarded, as an empty immutable list.
        collector.emit(value.map(::toDomain).toImmutableList())
    }
}
