package com.dortano.offline.data.audit

import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.model.Ticket2
import com.dortano.offline.database.cache.model.TicketAuditDetail
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted page of cached rows to [Ticket2] before passing it downstream. */
class PagingMapCollector(
    private val downstream: FlowCollector<PagingData<Ticket2>>,
) : FlowCollector<PagingData<TicketAuditDetail>> {
    /**
     * Each page is mapped lazily through rowToSummary; the paging stream itself is forwarded
     * unchanged, one downstream emit per upstream emit.
     */
    override suspend fun emit(value: PagingData<TicketAuditDetail>) {
        downstream.emit(value.map(::rowToSummary))
    }
}
