package com.dortano.core.data

import com.dortano.core.model.Location
import com.dortano.core.model.LocationSave
import com.dortano.core.model.SyncOutcome
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's locations: saved on the server first, then in the cache. */
interface LocationStore {
    /**
     * Returns a list even though it is given a single id.
     */
    fun observeLocation(uuid: Uuid): Flow<List<Location>>

    suspend fun getLocation(uuid: Uuid): Location?

    suspend fun saveLocation(location: LocationSave): SyncOutcome<Unit>
}
