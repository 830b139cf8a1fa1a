/*
 * Serves till stations to the app from the local cache and sends creates and updates to the remote
 * API, changing the cache only after the API reports success. Reads map each cached entity to a
 * model with toModel. Both writes run under NonCancellable, so a caller's cancellation cannot stop
 * the cache write after a remote success.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.value.Money
import com.dortano.core.data.repository.TillStationRepository
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStation
import com.dortano.core.model.till.TillStationId
import com.dortano.core.network.supabase.SupabaseTillStationApi
import com.dortano.offline.database.cache.dao.TillStationDao
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Implementation of [TillStationRepository]. Writes go to the API first;
 * on success the row is mirrored into the local cache.
 */
@Inject
class TillStationRepositoryImpl(
    private val dao: TillStationDao,
    private val api: SupabaseTillStationApi,
) : TillStationRepository
{
    // Each list the DAO emits is remapped whole, entity by entity.
    override fun observeStations(accountId: Uuid): Flow<List<TillStation>> =
        dao.observeByAccount(accountId).map { list -> list.map { it.toModel() } }

    override fun observeStation(stationId: Uuid): Flow<TillStation?> =
        dao.observeById(stationId).map { it?.toModel() }

    // Emits null whenever the DAO yields no row for this account and id pair.
    override fun observeStationOf(accountId: Uuid, stationId: Uuid): Flow<TillStation?> =
        dao.observeByAccountAndId(accountId, stationId).map { it?.toModel() }

    override suspend fun createStation(
        ownerId: Uuid,
        deviceId: Uuid,
        accountId: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
    ): SyncOutcome<TillStation> = withContext(NonCancellable) {
        // The id is generated here before the call, so the remote row carries an id chosen on the
        // device.
        val id = TillStationId()
        val outcome = api.create(
            id = id,
            accountId = accountId,
            name = name,
            ownership = ownership,
            enabled = enabled,
            limit = limit,
        )
        // Failures leave the cache untouched and go back to the caller unchanged.
        if (outcome is SyncOutcome.Success) {
            dao.insert(outcome.value.toEntity())
        }
        // The result passes through toEntity().toModel(), the same conversion the cached row gets.
        outcome.map { it.toEntity().toModel() }
    }

    override suspend fun updateStation(
        accountId: Uuid,
        stationId: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
        shared: Boolean,
    ): SyncOutcome<Unit> = withContext(NonCancellable) {
        val outcome = api.update(
            id = stationId,
            name = name,
            ownership = ownership,
            enabled = enabled,
            limit = limit,
            shared = shared,
        )
        if (outcome is SyncOutcome.Success) {
            // Only a station already in the cache is patched; if none is cached, success is still
            // returned but nothing is written.
            val local = dao.getById(stationId)
            if (local != null) {
                // The cached row is rebuilt from the values sent, because the update result is
                // Unit and carries no station. For example, limit 500 becomes Money(500), and all
                // other fields keep their cached values.
                dao.insert(
                    local.copy(
                        name = name,
                        ownershipMode = ownership,
                        isActive = enabled,
                        lowBalanceThreshold = Money(limit),
                        shared = shared,
                    )
                )
            }
        }
        outcome
    }
}
