/*
 * Receives cached ticket summaries, converts each to a LeadKey with CustomerMapper, and forwards
 * the result to the wrapped collector.
 */
package com.dortano.offline.data.customer

import com.dortano.core.model.LeadKey
import com.dortano.offline.database.cache.model.CachedTicketSummary
import kotlinx.coroutines.flow.FlowCollector

class ModelCollector(
    private val collector: FlowCollector<LeadKey?>,
) : FlowCollector<CachedTicketSummary?> {
    override suspend fun emit(value: CachedTicketSummary?) {
        // A null summary is forwarded as null without calling the mapper.
        val customer: LeadKey? = value?.let { CustomerMapper.toCustomer(it) }
        collector.emit(customer)
    }
}
