/*
 * Implements PriceListApi over a local PriceListDao and two remote services. Reads come from the
 * local database, except getPriceListId, which asks the remote when no id is stored locally.
 * Writes go to the remote first. They are copied into the local database only when the remote
 * returns SyncOutcome.Success, so a failed call leaves local rows untouched and hands the failure
 * back to the caller.
 */
package com.dortano.offline.data.pricelist

import co.touchlab.kermit.Logger
import com.dortano.core.common.value.Weight
import com.dortano.core.data.PriceListApi
import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceList
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceListSave
import com.dortano.core.model.price.PriceListWithTiers
import com.dortano.core.model.price.PriceSnapshot
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.network.supabase.PriceListItemRemote
import com.dortano.core.network.supabase.PriceListRemote
import com.dortano.offline.data.pricelist2.toItemEntityFromSave
import com.dortano.offline.data.pricelist2.toPriceListWithTiers
import com.dortano.offline.data.pricelist2.toTierEntityFromSave
import com.dortano.offline.database.cache.dao.PriceListDao
import com.dortano.offline.database.cache.model.PriceListEntity
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Instant
import kotlin.uuid.Uuid

@Inject
class PriceListRepository(
    private val dao: PriceListDao,
    private val remote: PriceListRemote,
    private val itemRemote: PriceListItemRemote,
) : PriceListApi {

    /**
     * Each emission of the dao's entity list is converted row by row into PriceList models.
     */
    override fun observePriceLists(customerId: Uuid): Flow<List<PriceList>> =
        dao.observePriceLists(customerId).map { list ->
            list.map { PriceList(id = it.id, accountId = it.accountId, name = it.name) }
        }

    override suspend fun fetchPriceLists(customerId: Uuid): List<PriceList> =
        dao.findPriceLists(customerId).map { it: PriceListEntity ->
            it.toPriceList()
        }

    /**
     * A locally stored id wins; otherwise the remote lookup is mapped to the list's id, which is
     * null when the remote returns no list.
     */
    override suspend fun getPriceListId(customerId: Uuid): SyncOutcome<PriceListId?> {
        val entity = dao.findPriceListId(customerId)
        if (entity != null) {
            return SyncOutcome.Success(entity)
        }
        return remote.fetchPriceList(customerId).map { dto ->
            dto?.id
        }
    }

    override suspend fun createPriceList(
        customerId: Uuid,
        priceListName: String,
        setAsActive: Boolean,
    ): SyncOutcome<PriceListId> {
        // The id is generated here, so the remote and the local row get the same value, and it
        // replaces the remote result's payload.
        val priceListId = PriceListId()
        val save = PriceListSave(
            id = priceListId,
            accountId = AccountId(customerId),
            name = priceListName,
            isDefault = setAsActive,
        )
        val result = remote.createPriceList(save).map { priceListId }
        if (result is SyncOutcome.Success) {
            dao.upsertPriceList(save.toPriceListEntity())
        }
        return result
    }

    override suspend fun savePriceListItem(
        item: PriceListItemSave,
        tiers: List<PriceTierSave>,
    ): SyncOutcome<Unit> {
        // Item and tier rows are written locally in a single dao call, and only after the remote
        // accepts the save.
        val result = itemRemote.savePriceListItem(item, tiers)
        if (result is SyncOutcome.Success) {
            dao.upsertPriceListItemWithTiers(
                toItemEntityFromSave(item),
                tiers.map { toTierEntityFromSave(it) },
            )
        }
        return result
    }

    suspend fun recordWeight(
        priceListId: Uuid,
        numberId: Uuid,
        rawWeight: Long,
        now: Instant,
    ): PriceSnapshot? {
        Logger.d { "rawWeight: ${Weight(rawWeight)}, now: $now" }
        // The dao alone finds the snapshot for this item, price list, weight and time; the
        // rawWeight is only logged here.
        return dao.findPriceSnapshot(numberId, priceListId, rawWeight, now)
    }

    /**
     * A null filter stays null; otherwise "ham" becomes "%ham%". Each emitted row list is mapped
     * to PriceListWithTiers.
     */
    fun searchPriceListItems(
        filter: String?,
        subsequencers: Uuid?,
        priceListId: Uuid,
    ): Flow<List<PriceListWithTiers>> =
        // the filter is matched anywhere in the text (LIKE pattern)
        PriceListFlow(dao.observeItemsByQuery(subsequencers, filter?.let { "%$it%" }, priceListId).map { it.map(::toPriceListWithTiers) })
}
