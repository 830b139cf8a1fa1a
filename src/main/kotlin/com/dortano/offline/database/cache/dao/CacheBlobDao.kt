/*
 * Declares suspend operations to save, delete and look up location entities by id, plus a Flow
 * that delivers lists of location entities for a given Uuid.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.LocationId
import com.dortano.offline.database.cache.model.LocationEntity
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

/**
 * DAO for locations.
 */
public interface CacheBlobDao {

    public suspend fun saveLocation(client: LocationEntity)

    public suspend fun saveLocations(locations: List<LocationEntity>)

    public suspend fun deleteLocations(ids: List<LocationId>)

    public fun observeLocations(id: Uuid): Flow<List<LocationEntity>>

    public suspend fun findLocation(id: Uuid): LocationEntity?
}
