package com.dortano.offline.picture

import com.dortano.core.model.AccountId
import com.dortano.core.model.ApiResult
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PictureDTO
import com.dortano.core.network.supabase.PictureApi
import com.dortano.offline.data.BaseSyncer
import com.dortano.offline.data.sync.PaymentSyncBatch
import com.dortano.offline.database.cache.dao.OfflineDatabase
import com.dortano.offline.database.cache.dao.PictureDao
import com.dortano.offline.database.cache.model.PictureEntity

import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.c
import io.github.jan.supabase.realtime.postgresChangeFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

/**
 * [BaseSyncer] that fetches picture records from Supabase and stores them in the local database.
 *
 * @property pictureDao DAO for local image record persistence.
 * @property pictureApi Network client for remote image metadata discovery.
 */
internal class PictureSync(
  private val pictureDao: PictureDao,
  private val pictureApi: PictureApi,
  offlineDatabase: OfflineDatabase,
) : BaseSyncer(offlineDatabase) {

  override val tableName = "picture"

  override suspend fun fetchAndStore(
    accountId: AccountId,
    modifiedAt: Instant?,
    reference: String?
  ): SyncOutcome {
    // The filename of the previous batch's last record is passed as the reference to continue
    // paging from there.
    val result = pictureApi
      .fetch(account = accountId.value, modifiedAt = modifiedAt, filename = reference, limit = batchSize)
      .map { mapToEntities(it) }
    return when (result) {
      is ApiResult.Success -> {
        val entities = result.value
        // Entities are written before the outcome is built, so a reported Synced count always
        // matches rows already passed to the DAO.
        pictureDao.insertAll(entities.entities)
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

  /**
   * Streams Supabase real-time changes of the specific account's picture records.
   */
  override fun observeChanges(channel: RealtimeChannel, accountId: AccountId): Flow<c> =
    channel.postgresChangeFlow<c>(schema = "public") {
      table = tableName
      // Only rows whose account_id equals this account reach the flow, so changes for other
      // accounts never arrive here.
      filter(FilterOperation("account_id", FilterOperator.EQ, accountId.toString()))
    }

  /**
   * Transforms remote [PictureDTO] list into local [PictureEntity] list, keeping the filename up to its first dot.
   */
  private fun mapToEntities(list: List<PictureDTO>): PaymentSyncBatch {
    // The last record's modifiedAt and filename become the cursor for the next fetch, so the API
    // is expected to return rows in that order; an empty page yields null for both.
    val modifiedAt = list.lastOrNull()?.modifiedAt
    val reference = list.lastOrNull()?.filename
    val entities = list.map {
      PictureEntity(
        accountId = it.accountId,
        entityId = it.entityId,
        filename = it.filename.split(".").first(),
        thumbHash = "",
        entityPath = it.entityPath,
        fileUri = null,
      )
    }
    return PaymentSyncBatch(entities = entities, modifiedAt = modifiedAt, reference = reference)
  }
}
