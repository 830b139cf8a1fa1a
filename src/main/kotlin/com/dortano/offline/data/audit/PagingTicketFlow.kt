/*
 * Wraps a flow of Ticket paging data and routes every emission through PagingMapCollector on its
 * way to the caller's collector.
 */
package com.dortano.offline.data.audit

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PagingTicketFlow(
    private val flow: Flow<PagingData<Ticket>>,
) : Flow<PagingData<Ticket>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Ticket>>) {
        flow.collect(PagingMapCollector<Any>(collector))
    }
}
