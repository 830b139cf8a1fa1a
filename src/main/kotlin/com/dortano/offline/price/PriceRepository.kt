package com.dortano.offline.price

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.PriceSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.ActorId
import com.dortano.core.model.Change
import com.dortano.core.model.PriceListId
import com.dortano.core.model.PriceRecord
import com.dortano.core.model.ScaleId
import com.dortano.offline.database.cache.dao.PriceDao
import com.dortano.offline.database.cache.model.PriceEntity

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Local implementation of price lookups.
 *
 * Reads prices from the local database and records local price updates in the change log.
 *
 * @property priceDao DAO for local price storage.
 * @property changeLog Change log that records local price updates.
 */
internal class PriceRepository(
  private val priceDao: PriceDao,
  private val changeLog: ChangeLog,
) : PriceSource {

  /**
   * Fetches a local price for a given item/list pairing.
   *
   * @param item The ID of the item.
   * @param priceList The ID of the applicable price list.
   * @return The stored [PriceRecord] or `null` if absent locally.
   */
  override suspend fun findPrice(
    item: ScaleId,
    priceList: PriceListId,
  ): PriceRecord? {
    // A missing row gives null; no remote lookup is made here.
    return priceDao.find(item.value, priceList.value)?.let {
      PriceRecord(
        scaleId = it.scaleId,
        priceListId = it.priceListId,
        price = it.price,
      )
    }
  }

  /**
   * Persists a price record locally and queues a remote update mutation.
   */
  suspend fun savePrice(
    accountId: AccountId,
    actorId: ActorId,
    scaleId: ScaleId,
    priceListId: PriceListId,
    price: BigDecimal,
  ) = withContext(NonCancellable) {
    val entity = PriceEntity(
      accountId = accountId,
      priceListId = priceListId,
      scaleId = scaleId,
      price = price,
    )
    val change = Change.SavePrice(
      scaleId = scaleId,
      priceListId = priceListId,
      price = price,
    )
    // The local row is written before the change is recorded, so a local read sees the new price
    // even while the remote update is still queued.
    priceDao.insert(entity)
    changeLog.record(change, actorId)
  }
}
