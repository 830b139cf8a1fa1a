/*
 * Pairs updated cache entities with deleted location ids; only this module can construct or copy
 * it.
 */
package com.dortano.offline.data.location

import com.dortano.core.model.LocationId
import com.dortano.offline.database.cache.model.LocationEntity

@ConsistentCopyVisibility
internal data class LocationResult internal constructor(
    val updated: List<LocationEntity>,
    val deleted: List<LocationId>
)
