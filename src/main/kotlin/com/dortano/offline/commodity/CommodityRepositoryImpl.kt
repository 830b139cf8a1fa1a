/*
 * Adapts the local cache DAO to the commodity repository interface. Reads call a DAO query and
 * convert each cached record into a domain Commodity; flows stay live and are converted again on
 * every emission. Writes first change the cache, then append an entry to the change log, and run
 * under NonCancellable so that cancelling the caller cannot leave one step done without the other.
 */
package com.dortano.offline.commodity

import com.dortano.core.data.ChangeLog
import com.dortano.core.data.CommodityRepository
import com.dortano.core.model.Change
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommoditySave
import com.dortano.offline.database.cache.dao.CategoryReferenceDao
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityRecord
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import java.util.UUID

internal class CommodityRepositoryImpl(
  private val dao: CategoryReferenceDao,
  private val changeLog: ChangeLog,
) : CommodityRepository {

  /**
   * A null query stays null instead of being wrapped. Each emitted list is converted record by
   * record, keeping the DAO's order.
   */
  override fun searchCommodities(
    accountId: UUID?,
    query: String?,
  ): Flow<List<Commodity>> =
    dao.searchCommodities(accountId, query?.like())
      .map { records ->
        records.map(CommodityRecord::toCommodity)
      }

  override suspend fun loadCommodity(commodityId: UUID): Commodity =
    dao.loadRecord(commodityId).toCommodity()

  /**
   * Builds the editable save form from the stored entity rather than from the record used for
   * display.
   */
  override suspend fun loadCommoditySave(commodityId: UUID): CommoditySave =
    dao.loadEntity(commodityId).toCommoditySave()

  override fun observeAccountCommodities(accountId: UUID): Flow<List<Commodity>> =
    dao.observeAccountRecords(accountId)
      .map { records -> records.map { it.toCommodity() } }

  override suspend fun listAllCommodities(accountId: UUID): List<Commodity> =
    dao.listAllRecords(accountId)
      .map { it.toCommodity() }

  override fun observeCategoryCommodities(categoryId: UUID): Flow<List<Commodity>> =
    dao.observeCategoryRecords(categoryId)
      .map { records -> records.map { it.toCommodity() } }

  override suspend fun listCommodities(categoryId: UUID): List<Commodity> =
    dao.listCategoryRecords(categoryId)
      .map { it.toCommodity() }

  override fun observeCommoditiesOfAccount(accountId: UUID): Flow<List<Commodity>> =
    dao.observeAccountRecordList(accountId)
      .map { records -> records.map { it.toCommodity() } }

  /**
   * A missing row emits null instead of failing, unlike loadCommodity.
   */
  override fun observeCommodity(commodityId: UUID): Flow<Commodity?> =
    dao.observeRecord(commodityId)
      .map { record ->
        record?.toCommodity()
      }

  override fun searchCommoditiesInCategory(
    query: String?,
    includingCategory: UUID?,
    excludingCategory: UUID,
  ): Flow<List<Commodity>> =

    dao.searchCommoditiesInCategory(
      accountId = null,
      query = query?.like(),
      categoryId = excludingCategory,
    )

  override suspend fun saveCommodity(accountId: UUID, save: CommoditySave) =
    withContext(NonCancellable) {
      // The entity takes its account from save.accountId, while the change-log entry below is
      // filed under the accountId argument.
      val commodity = CommodityEntity(
        id = save.id,
        accountId = save.accountId,
        name = save.name,
        buttonName = save.buttonName,
        categoryId = save.categoryId,
        unit = save.unit,
        isVehicle = save.isVehicle,
        textColor = save.textColor,
        backgroundColor = save.backgroundColor,
        purchasable = save.purchasable,
        sellable = save.sellable,
      )
      dao.saveEntity(commodity)
      // Logged only after the cache write returns, so a failed write records no change.
      changeLog.record(Change.SaveCommodity(save), accountId)
    }

  override suspend fun deleteCommodity(accountId: UUID, commodityId: UUID) =
    withContext(NonCancellable) {
      dao.deleteRecord(commodityId)
      // The timestamp is taken once the row is already deleted, just before the entry is recorded.
      changeLog.record(Change.DeleteCommodity(commodityId, Clock.System.now()), accountId)
    }
}

// Wraps the text in SQL LIKE wildcards for a substring match.
private fun String.like(): String = "%$this%"
