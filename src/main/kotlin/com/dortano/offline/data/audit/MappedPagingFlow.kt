/*
 * Presents a flow of paged CacheTicket data as a flow of paged Ticket data by routing every source
 * emission through PagingMapCollector2.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import com.dortano.offline.database.cache.model.CacheTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedPagingFlow(
    private val source: Flow<PagingData<CacheTicket>>,
) : Flow<PagingData<Ticket>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Ticket>>) {
        // Cold wrapping: the source is collected only when this flow is, once per collector.
        source.collect(PagingMapCollector2(collector))
    }
}
