/*
 * Presents a flow of TicketWithDetails lists as a flow of immutable Ticket lists, with
 * TicketListMapCollector converting each emission.
 */
package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TicketListMapFlow(
    private val flow: Flow<List<TicketWithDetails>>,
) : Flow<ImmutableList<Ticket>> {
    override suspend fun collect(collector: FlowCollector<ImmutableList<Ticket>>) {
        // Suspends until the wrapped flow completes or the collection is cancelled.
        flow.collect(TicketListMapCollector<Any>(collector))
    }
}
