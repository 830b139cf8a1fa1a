/*
 * Forwards each paged batch of cached ticket summaries to a LeadKey paging collector, with every
 * item converted by CustomerMapper.
 */
package com.dortano.offline.data.customer

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.LeadKey
import com.dortano.offline.database.cache.model.CachedTicketSummary
import kotlinx.coroutines.flow.FlowCollector

class PagedModelCollector(
    private val collector: FlowCollector<PagingData<LeadKey>>,
) : FlowCollector<PagingData<CachedTicketSummary>> {
    override suspend fun emit(value: PagingData<CachedTicketSummary>) {
        // PagingData.map returns a new PagingData that converts items as pages are delivered, so
        // no page is loaded here.
        collector.emit(
            value = value.map { CustomerMapper.toCustomer(it) },
        )
    }
}
