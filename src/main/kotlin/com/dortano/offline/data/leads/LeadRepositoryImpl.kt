/*
 * Serves lead lookups by passing each call straight to the leads network API. Each call first
 * switches onto the injected dispatcher, so the network work runs off the caller's context.
 */
package com.dortano.offline.data.leads

import com.dortano.core.data.repository.LeadRepository
import com.dortano.core.model.LeadKey
import com.dortano.core.model.leads.Lead
import com.dortano.core.model.leads.DoNotBuy
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.leads.LeadsNetworkApi
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

@Inject
class LeadRepositoryImpl(
    private val leadsApi: LeadsNetworkApi,
    private val dispatcher: CoroutineDispatcher
) : LeadRepository {
    override suspend fun getLeadById(id: Uuid): Lead? = withContext(dispatcher) { leadsApi.getLeadById(id) }

    /**
     * The API's SyncOutcome is returned as is, with no mapping or retry here.
     */
    override suspend fun getDoNotBuys(key: LeadKey): SyncOutcome<List<DoNotBuy>> = withContext(dispatcher) { leadsApi.getDoNotBuys(key) }
}
