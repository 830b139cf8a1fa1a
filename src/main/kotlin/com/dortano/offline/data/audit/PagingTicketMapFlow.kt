/*
 * Exposes cached ticket paging data as Ticket paging data by collecting the wrapped flow through
 * PagingTicketPageCollector each time it is collected.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PagingTicketMapFlow(
    private val flow: Flow<PagingData<CacheTicket>>,
) : Flow<PagingData<Ticket>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Ticket>>) {
        flow.collect(PagingTicketPageCollector<Any>(collector))
    }
}
