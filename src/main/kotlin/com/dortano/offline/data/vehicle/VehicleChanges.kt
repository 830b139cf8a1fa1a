/*
 * Carries one fetched batch of vehicle changes: rows to write and ids to delete.
 */
package com.dortano.offline.data.vehicle

import com.dortano.core.model.VehicleId
import com.dortano.offline.database.cache.model.VehicleEntity

data class VehicleChanges(
    val updates  : List<VehicleEntity>,
    val deletes  : List<VehicleId>,
)
