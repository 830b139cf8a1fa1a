package com.dortano.offline.data.buyer

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.data.BuyerRepository
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.Change
import com.dortano.offline.database.cache.dao.CacheHandleDao
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Offline-first implementation of [BuyerRepository] backed by the local buyer cache. Every save
 * is written to the cache and also recorded as a `save_buyer` change in [ChangeRecorder].
 */
internal class BuyerRepositoryImpl(
    private val cache: CacheHandleDao,
    private val changeStore: ChangeRecorder,
) : BuyerRepository {

    override suspend fun getBuyer(uuid: Uuid): Buyer =
        cache.getById(uuid).toDomain()

    override fun observeBuyer(uuid: Uuid): Flow<Buyer> =
        cache.observeById(uuid).map { entity -> entity.toDomain() }

    /**
     * The factory lambda builds a fresh paging source each time the previous one is invalidated.
     * Each source is scoped to one buy batch, and every page is mapped to domain buyers.
     */
    override fun observeBuyerPages(
        buyBatchUuid: Uuid,
        pageSize: Int,
    ): Flow<PagingData<Buyer>> =
        Pager(
            config = PagingConfig(pageSize = pageSize),
            pagingSourceFactory = { cache.pagingSource(buyBatchUuid = buyBatchUuid) },
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toDomain() } }

    override suspend fun saveBuyer(buyBatchUuid: Uuid, save: BuyerSave) {
        // Runs under NonCancellable so the cache write and its recorded change are never
        // split by cancellation.
        withContext(NonCancellable) {
            // The cache write comes first, so if the upsert throws, no change is recorded for a
            // save that never reached the cache.
            cache.upsert(save.toEntity())
            // The change is correlated by the batch UUID, not the buyer's own UUID, so saves
            // within one batch share a correlation key.
            changeStore.record(
                change = Change.SaveBuyer(save),
                accountId = buyBatchUuid,
            )
        }
    }
}
