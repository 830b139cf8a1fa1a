/*
 * Serves locations from a local cache and saves them through a remote API. Reads, both one-shot
 * and observed, come only from the cache. A save goes to the API first and is copied into the
 * cache only when the API reports success, so the cache never holds a save the server refused.
 */
package com.dortano.offline.data.location

import com.dortano.core.data.LocationStore
import com.dortano.core.model.Location
import com.dortano.core.model.LocationSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.LocationApi
import com.dortano.offline.database.cache.dao.CacheBlobDao
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class LocationRepository2(
    private val dao: CacheBlobDao,
    private val api: LocationApi,
) : LocationStore {

    /**
     * Each cache emission is mapped to a list of Locations, and a list equal to the previous one
     * is dropped so collectors skip repeats.
     */
    override fun observeLocation(uuid: Uuid): Flow<List<Location>> =
        dao.observeLocations(uuid).map { entities -> entities.map { it.toLocation() } }.distinctUntilChanged()

    override suspend fun getLocation(uuid: Uuid): Location? =
        dao.findLocation(uuid)?.toLocation()

    // The remote save and the local cache update must not be interrupted by cancellation.
    override suspend fun saveLocation(
        location: LocationSave,
    ): SyncOutcome<Unit> = withContext(NonCancellable) {
        val outcome = api.save(location)
        // On any outcome other than Success, the cache is left unchanged and that outcome is
        // returned to the caller as is.
        if (outcome is SyncOutcome.Success) {
            dao.saveLocation(fromSave(location))
        }
        outcome
    }
}
