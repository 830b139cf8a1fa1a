/*
 * Keeps a device's station binding in a local cache and syncs it with a remote api. Getting a
 * binding first retires any cached one, then fetches and caches a new one. Deleting marks the
 * cached row deleted only after the remote call succeeds.
 */
package com.dortano.offline.data.till

import com.dortano.core.data.repository.BindingRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.StationBinding
import com.dortano.core.network.supabase.SupabaseBindingApi
import com.dortano.offline.database.cache.dao.CacheAssetDao
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * [BindingRepository] implementation. Observation reads only the local cache;
 * [getBinding] and [deleteBinding] call the api and write successful results back to the cache.
 */
@Inject
class OfflineBindingRepository(
    private val dao: CacheAssetDao,
    private val api: SupabaseBindingApi,
) : BindingRepository {

    override fun observeBinding(
        accountId: Uuid,
        deviceId: Uuid,
    ): Flow<StationBinding?> = dao.observeByAccountAndDevice(AccountId(accountId), DeviceId(deviceId)).map {
        // A missing cached row emits null, not an error.
        it?.let { entity -> entity.toModel() }
    }

    override suspend fun getBinding(
        accountId: Uuid,
        deviceId: Uuid,
        stationId: Uuid,
    ): SyncOutcome<StationBinding> = withContext(NonCancellable) {
        val now = Clock.System.now()
        val existing = dao.getByAccountAndDevice(AccountId(accountId), DeviceId(deviceId))

        if (existing != null) {
            // On Failure or Empty, the method returns before it marks the old row deleted or
            // fetches a new binding.
            when (val touch = api.touchBinding(deviceId, now)) {
                is SyncOutcome.Success -> Unit
                is SyncOutcome.Failure -> return@withContext touch
                is SyncOutcome.Empty -> return@withContext SyncOutcome.Empty
            }
            // The old row is kept as a tombstone, with deletedAt set to the same instant as
            // modifiedAt.
            dao.insert(existing.copy(modifiedAt = now, deletedAt = now))
        }

        // Request the binding from the server under a freshly generated id
        val newId = DeviceStationBindingId()
        val fetched = api.fetchBinding(newId, deviceId, stationId)
        // Only a Success is cached; Failure and Empty pass through map unchanged.
        if (fetched is SyncOutcome.Success) {
            dao.insert(fetched.value.toEntity())
        }
        fetched.map { dto -> dto.toEntity().toModel() }
    }

    override suspend fun deleteBinding(
        accountId: Uuid,
        deviceId: Uuid,
    ): SyncOutcome<Unit> = withContext(NonCancellable) {
        // With no cached binding, the method reports success without calling the api.
        val existing = dao.getByAccountAndDevice(AccountId(accountId), DeviceId(deviceId)) ?: return@withContext SyncOutcome.Success(Unit)
        val now = Clock.System.now()
        val updated = api.touchBinding(deviceId, now)
        if (updated is SyncOutcome.Success) {
            dao.insert(existing.copy(modifiedAt = now, deletedAt = now))
        }
        // The api outcome is returned as is, even when the cache was left untouched.
        updated
    }
}
