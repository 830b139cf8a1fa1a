package com.dortano.core.data.repository

import com.dortano.core.model.LeadKey
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.leads.DoNotBuy
import com.dortano.core.model.leads.Lead
import kotlin.uuid.Uuid

/** Leads and the do-not-buy list, asked of the outside leads service (nothing is cached). */
interface LeadRepository {
    /**
     * Returns a plain nullable Lead, while getDoNotBuys wraps its list in a SyncOutcome.
     */
    suspend fun getLeadById(id: Uuid): Lead?

    suspend fun getDoNotBuys(key: LeadKey): SyncOutcome<List<DoNotBuy>>
}
