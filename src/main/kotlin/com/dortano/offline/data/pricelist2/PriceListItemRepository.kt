/*
 * Pulls price-list items from the remote API into the local cache one page at a time, as the
 * "price_list_item" channel of SyncRepository. fetchRemote asks for up to threshold items after
 * the given cursor and wraps the page in a FetchResult. It then upserts the items and their tiers
 * through the DAO and reports the row count and the last item's cursor. If an ActionQueue is in
 * the coroutine context, the write is handed to that queue; otherwise it runs inline and is timed.
 */
package com.dortano.offline.data.pricelist2

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.api.PriceListApi
import com.dortano.core.network.model.PriceListItemDTO
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.data.pricevariable.PriceVariableDeleter
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.PriceListDao
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

@Inject
class PriceListItemRepository(
    internal val cacheDao: PriceListDao,
    private val priceListApi: PriceListApi,
    private val priceListSource: PriceVariableDeleter,
    database: CacheDatabase,
) : SyncRepository(database) {

    override val channelName: String = "price_list_item"
    /**
     * This is a getter because batchSize is declared below; a plain initializer would read it
     * before it is set and get 0.
     */
    override val threshold: Int get() = batchSize
    private val batchSize = 1000

    override suspend fun fetchRemote(lastId: Uuid, lastTime: Instant?, workspace: String?): OperationResult {
        // A null workspace sends a null wsId to the API.
        val wsId = workspace?.let { UuidParser.parse(it) }

        return when (val outcome = priceListApi.fetchItems(lastId, lastTime, wsId, threshold)
            .map { items -> items.toFetchResult() }) {
            is SyncOutcome.Success -> {
                val localQueue = coroutineContext[ActionQueue.Key]
                if (localQueue != null) {
                    // An action queue in the context takes the cache write instead of running it here
                    val fetched = outcome.value
                    localQueue.enqueue {
                        val dtos = fetched.data
                        val items = dtos.map(::toItemEntityFromDto)
                        // The tier map is keyed by item id, so if two DTOs share an id, the later
                        // one's tiers win.
                        val tierMap = dtos.associate { dto ->
                            dto.id to dto.priceTiers.map(::toTierEntityFromDto)
                        }
                        cacheDao.upsertPriceListItemsWithTiers(items, tierMap)
                    }
                    // This result is returned before the queued write runs, so success here does
                    // not mean the rows are already stored.
                    OperationResult.Success(outcome.value.rowCount, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString())
                } else {
                    val timeContext = coroutineContext[ElapsedTimeContext.Key]
                    val start = TimeSource.Monotonic.markNow()
                    val dtos = outcome.value.data
                    val items = dtos.map(::toItemEntityFromDto)
                    val tierMap = dtos.associate { dto ->
                        dto.id to dto.priceTiers.map(::toTierEntityFromDto)
                    }
                    cacheDao.upsertPriceListItemsWithTiers(items, tierMap)
                    // The start mark is taken after the fetch, so the elapsed time covers only
                    // mapping and upsert, not the network call.
                    timeContext?.elapsed = start.elapsedNow()
                    OperationResult.Success(dtos.size, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString())
                }
            }

            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> {
                OperationResult.ServerError(outcome.message, outcome.retryable)
            }
        }
    }

    /**
     * The deleter is called before the base class loads the state for the same id.
     */
    override suspend fun loadState(id: Uuid): SyncResult {
        priceListSource.delete(id)
        return super.loadState(id)
    }

    /**
     * The cursor is taken from the list's last element; an empty list gives a null time and id and
     * a rowCount of 0.
     */
    private fun List<PriceListItemDTO>.toFetchResult() = FetchResult(
        data = this,
        mostRecentTime = lastOrNull()?.modifiedAt,
        mostRecentId = lastOrNull()?.id?.uuid,
        rowCount = size
    )
}
