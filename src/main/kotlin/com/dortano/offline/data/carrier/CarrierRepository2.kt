/*
 * Adapts the cache DAO to the carrier store, converting entities to domain carriers through
 * CarrierMapper on reads and saves back to entities on writes. Reads come as a single fetch, a
 * live flow or paged data. A save upserts the entity first and then records the change under the
 * given uuid.
 */
package com.dortano.offline.data.carrier

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.data.CarrierStore
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.Change
import com.dortano.offline.database.cache.dao.CacheQueryDao
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Cache-backed [CarrierStore]. Converts at the boundary via
 * [CarrierMapper.toDomain] / [CarrierMapper.toEntity].
 *
 * Every save also records a [Change.SaveCarrier] via [ChangeRecorder].
 */
@Inject
internal class CarrierRepository2(
    private val dao: CacheQueryDao,
    private val changeLog: ChangeRecorder,
) : CarrierStore {

    override suspend fun fetchCarrier(uuid: Uuid): Carrier {
        // Whatever findById returns goes straight to the mapper, with no null or missing-row
        // handling here.
        return CarrierMapper.toDomain(dao.findById(uuid))
    }

    override fun observeCarrier(uuid: Uuid): Flow<Carrier> {
        // Each entity the DAO flow emits is converted separately, so observers receive one Carrier
        // per emission.
        return dao.observeById(uuid).map { entity ->
            CarrierMapper.toDomain(entity)
        }
    }

    override fun pagedCarriers(uuid: Uuid, pageSize: Int): Flow<PagingData<Carrier>> {
        // The factory lambda builds a fresh paging source whenever the Pager needs one, such as
        // after invalidation, and every item in each page is mapped.
        return Pager(
            config = PagingConfig(pageSize = pageSize),
            pagingSourceFactory = { dao.pagingSource(uuid) },
        ).flow.map { pagingData ->
            pagingData.map(CarrierMapper::toDomain)
        }
    }

    override suspend fun saveCarrier(uuid: Uuid, carrier: CarrierSave) {
        // Runs under NonCancellable so a cancellation arriving mid-save does not
        // stop execution between the write and the recorded change.
        withContext(NonCancellable) {
            dao.upsert(CarrierMapper.toEntity(carrier))
            // The change stores the original CarrierSave rather than the converted entity.
            changeLog.record(Change.SaveCarrier(carrier), uuid)
        }
    }

}
