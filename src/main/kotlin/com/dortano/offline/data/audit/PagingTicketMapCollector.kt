/*
 * Converts each emitted PagingData of CacheTicket into PagingData of Ticket using
 * TicketMapFunction, then forwards it to the wrapped collector.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.FlowCollector

internal class PagingTicketMapCollector<T : Any>(
    private val collector: FlowCollector<PagingData<Ticket>>,
) : FlowCollector<PagingData<CacheTicket>> {
    override suspend fun emit(value: PagingData<CacheTicket>) {
        collector.emit(value.map(TicketMapFunction))
    }
}
