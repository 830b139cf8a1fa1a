/*
 * Converts each CacheTicket item with TicketPageMapFunction and forwards the resulting PagingData
 * downstream, one emission for each upstream emission.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.FlowCollector

internal class PagingTicketPageCollector<T : Any>(
    private val collector: FlowCollector<PagingData<Ticket>>,
) : FlowCollector<PagingData<CacheTicket>> {
    override suspend fun emit(value: PagingData<CacheTicket>) {
        collector.emit(value.map(TicketPageMapFunction))
    }
}
