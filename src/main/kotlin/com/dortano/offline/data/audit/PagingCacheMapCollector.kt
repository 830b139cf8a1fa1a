package com.dortano.offline.data.audit

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.TicketWithDetails
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a collector of Ticket paging data so it can receive CacheTicket paging data, converting
 * each emission with CacheMapFunction.
 */
internal class PagingCacheMapCollector<T : Any>(
    private val collector: FlowCollector<PagingData<Ticket>>,
) : FlowCollector<PagingData<TicketWithDetails>> {
    override suspend fun emit(value: PagingData<TicketWithDetails>) {
        collector.emit(value.map(::toDomain))
    }
}
