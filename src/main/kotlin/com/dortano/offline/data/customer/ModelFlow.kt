/*
 * Exposes a flow of nullable cached ticket summaries as a flow of nullable LeadKey values by
 * collecting the source through a ModelCollector.
 */
package com.dortano.offline.data.customer

import com.dortano.core.model.LeadKey
import com.dortano.offline.database.cache.model.CachedTicketSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelFlow(
    private val flow: Flow<CachedTicketSummary?>,
) : Flow<LeadKey?> {
    override suspend fun collect(collector: FlowCollector<LeadKey?>) {
        // Each call collects the source again, wrapping the caller's collector.
        flow.collect(ModelCollector(collector))
    }
}
