/*
 * Holds one batch of customer changes: entities to store and ids to remove.
 */
package com.dortano.offline.data.customer

import com.dortano.core.model.CustomerId
import com.dortano.offline.database.cache.model.CustomerEntity

internal class CustomerChanges(
    val updated: List<CustomerEntity>,
    val deleted: List<CustomerId>
)
