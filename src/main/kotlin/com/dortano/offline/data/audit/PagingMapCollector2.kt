/*
 * Maps items inside each emitted PagingData of CacheTicket to Ticket with PagingTicketMapper, then
 * forwards the mapped PagingData downstream.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.FlowCollector

class PagingMapCollector2(
    private val downstream: FlowCollector<PagingData<Ticket>>,
) : FlowCollector<PagingData<CacheTicket>> {
    override suspend fun emit(value: PagingData<CacheTicket>) {
        // PagingData.map transforms items as pages load, not when this emit runs.
        downstream.emit(value.map(PagingTicketMapper))
    }
}
