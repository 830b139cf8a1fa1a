/*
 * Turns a paged TicketWithDetails flow into a paged Ticket flow by collecting the source through
 * PagingCacheMapCollector.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagingModelFlow(
    private val source: Flow<PagingData<TicketWithDetails>>,
) : Flow<PagingData<Ticket>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Ticket>>) {
        // A new wrapping collector is built per collection, so each subscriber gets its own
        // mapping chain.
        source.collect(PagingCacheMapCollector<Any>(collector))
    }
}
