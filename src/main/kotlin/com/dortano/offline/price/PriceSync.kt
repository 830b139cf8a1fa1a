/*
 * Pulls one account's price rows from the remote price API in pages of batchSize, converts each
 * page to PriceEntity rows and writes them through priceDao. fetchAndStore passes its modifiedAt
 * and reference to the API as the page position and reports the last row's createdAt and
 * commodityId back in the SyncOutcome.
 */
package com.dortano.offline.price

import com.dortano.core.common.util.uuId
import com.dortano.core.model.AccountId
import com.dortano.core.model.ApiResult
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PriceDTO
import com.dortano.core.network.supabase.PriceApi
import com.dortano.offline.data.BaseSyncer
import com.dortano.offline.data.sync.PaymentSyncBatch
import com.dortano.offline.database.cache.dao.OfflineDatabase
import com.dortano.offline.database.cache.dao.PriceDao
import com.dortano.offline.database.cache.model.PriceEntity

import kotlinx.datetime.Instant

/**
 * [BaseSyncer] that fetches prices from Supabase in batches and stores them in the local database.
 *
 * @property priceDao DAO for local prices.
 * @property priceApi Supabase API client for price table lookups.
 */
internal class PriceSync(
  private val priceDao: PriceDao,
  private val priceApi: PriceApi,
  offlineDatabase: OfflineDatabase,
) : BaseSyncer(offlineDatabase) {

  override val tableName = "price"

  override suspend fun fetchAndStore(
    accountId: AccountId,
    modifiedAt: Instant?,
    reference: String?
  ): SyncOutcome {
    // The reference string becomes a scale id through uuId; a null reference sends no scale id.
    val result = priceApi.fetch(
      account = accountId.value, modifiedAt = modifiedAt, scaleId = reference?.uuId,
      limit = batchSize
    )
      .map { mapToEntities(it) }
    // None becomes Skipped and Failure keeps its error in Failed; nothing is written in either
    // case.
    return when (result) {
      is ApiResult.Success -> {
        val entities = result.value
        priceDao.insertAll(entities.entities)
        SyncOutcome.Synced(
          count = entities.entities.size,
          modifiedAt = entities.modifiedAt,
          reference = entities.reference?.toString()
        )
      }
      is ApiResult.None -> SyncOutcome.Skipped
      is ApiResult.Failure -> SyncOutcome.Failed(result.error)
    }
  }

  private fun mapToEntities(list: List<PriceDTO>): PaymentSyncBatch {
    // Position comes only from the last row, so an empty page gives null modifiedAt and reference
    // and a count of 0.
    val modifiedAt = list.lastOrNull()?.createdAt
    val reference = list.lastOrNull()?.commodityId
    val entities = list.map {
      // The remote commodity id is stored as the entity's scaleId.
      PriceEntity(
        accountId = it.accountId,
        priceListId = it.priceListId,
        scaleId = it.commodityId,
        price = it.price
      )
    }
    return PaymentSyncBatch(entities = entities, modifiedAt = modifiedAt, reference = reference)
  }
}
