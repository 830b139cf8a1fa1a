package com.dortano.offline.data.customer

import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerSave
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.CustomerEntity

/** The customer this cached row holds, with its license pictures ([CustomerMapper.toCustomer]). */
internal fun CachedTicketSummary.toDomain(): Customer = CustomerMapper.toCustomer(this)

/** The cache row of this save ([CustomerMapper.toEntity]). */
internal fun CustomerSave.toEntity(): CustomerEntity = CustomerMapper.toEntity(this)
