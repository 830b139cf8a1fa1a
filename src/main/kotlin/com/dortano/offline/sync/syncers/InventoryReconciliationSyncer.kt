/*
 * Pulls one page of inventory reconciliation records for a user from the remote service and writes
 * them to the local cache. fetchAndStore parses the id cursor, requests a page sized by
 * batchLimit, turns the returned list into a PaymentSyncBatch whose cursor comes from its last
 * record, inserts the rows, and reports the result as a SyncOutcome.
 */
package com.dortano.offline.sync.syncers

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.ApiResultNone
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.SyncResultFailure
import com.dortano.core.model.SyncResultSuccess
import com.dortano.core.network.model.InventoryReconciliationDTO
import com.dortano.core.network.supabase.ReconciliationService
import com.dortano.offline.database.cache.model.ReconciliationEntity
import com.dortano.offline.database.cache.room.OfflineDatabase
import com.dortano.offline.database.cache.room.ReconciliationDao
import com.dortano.offline.sync.BaseSyncer
import com.dortano.offline.sync.model.PaymentSyncBatch
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * Syncer for [InventoryReconciliationDTO] records.
 * Fetches reconciliation history from the backend.
 */
class InventoryReconciliationSyncer(
    private val reconciliationDao: ReconciliationDao,
    private val remoteSource: ReconciliationService,
    database: OfflineDatabase,
) : BaseSyncer(database) {
    override fun getTableName(): String = "inventory_reconciliation"

    /**
     * Fetches reconciliation records and stores them in the local cache.
     *
     * @param userId The user to fetch reconciliations for.
     * @param since Timestamp cursor for the fetch.
     * @param afterId Optional pagination cursor.
     * @return SyncOutcome containing count and cursor for the next page.
     */
    override suspend fun fetchAndStore(userId: UUID, since: Instant, afterId: String?): SyncOutcome {
        // A null afterId means no id cursor, so only the timestamp bounds the page; a non-null
        // string is parsed by UuidParser.
        val cursorId = afterId?.let { UuidParser.parse(it) }

        val result = remoteSource.fetchReconciliations(
            userId = userId,
            after = since,
            afterId = cursorId,
            limit = batchLimit(),
        )

        // Only the success case touches the DAO; ApiResultNone becomes Skipped and a failure
        // carries its error into Failed without writing anything.
        return when (val batchResult = result.map { it.toBatch() }) {
            is SyncResultSuccess -> {
                val batch = batchResult.value
                // Rows are stored before the outcome is built, so an insert that throws propagates
                // instead of reporting Synced.
                reconciliationDao.insertAll(batch.data)
                // Example: three records whose last has createdAt T and id X give Synced(3, T,
                // "X"); an empty page gives Synced(0, null, null).
                SyncOutcome.Synced(batch.data.size, batch.cursor, batch.cursorId?.toString())
            }
            is ApiResultNone -> SyncOutcome.Skipped
            is SyncResultFailure -> SyncOutcome.Failed(batchResult.error)
        }
    }

    /**
     * Copies each DTO field by field into a ReconciliationEntity; the cursor pair comes from the
     * last element, so the next page continues after it in the order the service returned.
     */
    private fun List<InventoryReconciliationDTO>.toBatch(): PaymentSyncBatch {
        val tail = lastOrNull()
        return PaymentSyncBatch(
            data = map {
                ReconciliationEntity(
                    id = it.id,
                    accountId = it.accountId,
                    commodityId = it.commodityId,
                    amount = it.amount,
                    adjustment = it.adjustment,
                    notes = it.notes,
                    createdAt = it.createdAt,
                    createdBy = it.createdBy,
                )
            },
            cursor = tail?.createdAt,
            cursorId = tail?.id,
        )
    }
}
