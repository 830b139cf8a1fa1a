/*
 * Exposes a flow of cached ticket paging data as a flow of Ticket paging data, with no work done
 * until it is collected.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PagingCacheMapFlow(
    private val flow: Flow<PagingData<CacheTicket>>,
) : Flow<PagingData<Ticket>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Ticket>>) {
        // Each call to collect starts a new collection of the wrapped flow.
        flow.collect(PagingTicketMapCollector<Any>(collector))
    }
}
