package com.dortano.offline.data.customer

import com.dortano.core.model.LeadKey
import com.dortano.offline.database.cache.model.CachedTicketSummary

/** Stand-in for the customer mapper's toCustomer (people domain), as tickets show their parties. */
fun toCustomer(cached: CachedTicketSummary): LeadKey =
    LeadKey(cached.customer.id, cached.customer.familyName, cached.customer.givenNames)
