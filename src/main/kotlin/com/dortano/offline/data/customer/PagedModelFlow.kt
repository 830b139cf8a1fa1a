/*
 * Turns a flow of paged cached ticket summaries into a flow of paged LeadKey values; each emission
 * is converted by PagedModelCollector.
 */
package com.dortano.offline.data.customer

import androidx.paging.PagingData
import com.dortano.core.model.LeadKey
import com.dortano.offline.database.cache.model.CachedTicketSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagedModelFlow(
    private val flow: Flow<PagingData<CachedTicketSummary>>,
) : Flow<PagingData<LeadKey>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LeadKey>>) {
        // The caller's collector is wrapped anew on every collect call.
        flow.collect(PagedModelCollector(collector))
    }
}
