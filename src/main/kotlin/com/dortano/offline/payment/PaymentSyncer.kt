/*
 * Pulls one page of payments for an account from the remote service and stores it in the local
 * cache. The string cursor is parsed into a UUID. The page is fetched after that id and the since
 * time, then turned into entities plus paging markers. Those entities are upserted, and the result
 * is reported as a SyncOutcome carrying the new since time and cursor.
 */
package com.dortano.offline.payment

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.ApiResult
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.PaymentDTO
import com.dortano.core.network.supabase.PaymentService
import com.dortano.offline.data.BaseSyncer
import com.dortano.offline.data.sync.PaymentSyncBatch
import com.dortano.offline.database.cache.dao.OfflineDatabase
import com.dortano.offline.database.cache.dao.PaymentDao
import com.dortano.offline.database.cache.model.PaymentEntity
import kotlinx.datetime.Instant
import java.util.UUID

internal class PaymentSyncer(
    private val cache: PaymentDao,
    private val supabase: PaymentService,
    database: OfflineDatabase
) : BaseSyncer (
    database
) {

    override val tableName = "payment"

    override suspend fun syncPayments(
        accountId: UUID, since: Instant, cursor: String?
    ): SyncOutcome {
        // A null cursor gives a null after value, so the request is made with no after id.
        val after = cursor?.let(UuidParser::parse)
        val result = supabase.listPayments(accountId, since, after, batchSize())
            .map(::mapToPaymentBatch)
        // A none result maps to Skipped, and a failure passes its error through. Only a successful
        // page reaches the cache.
        return when (result) {
            is ApiResult.ApiResultNone -> SyncOutcome.Skipped
            is ApiResult.SyncResultFailure -> SyncOutcome.Failure(result.error)
            is ApiResult.SyncResultSuccess -> {
                val batch = result.data
                cache.upsertAll(batch.payments)
                // For example, a page of three payments gives pulled = 3 and takes newSince and
                // newCursor from the third record. An empty page gives pulled = 0 with both null.
                SyncOutcome.Success(
                    pulled = batch.payments.size,
                    newSince = batch.lastModifiedAt,
                    newCursor = batch.lastId?.toString()
                )
            }
        }
    }

    // The last record of the page supplies the cursor for the next request.
    private fun mapToPaymentBatch(
        list: List<PaymentDTO>
    ): PaymentSyncBatch {

        // modifiedAt is read from the last DTO only for the batch marker and is not copied into
        // the entities.
        val lastRecord = list.lastOrNull()

        val payments = list.map {
            PaymentEntity(
                id = it.id,
                accountId = it.accountId,
                ticketId = it.ticketId,
                paymentMethod = it.paymentMethod,
                amount = it.amount,
                referenceNumber = it.referenceNumber,
                createdAt = it.createdAt,
                createdBy = it.createdBy
            )
        }

        return PaymentSyncBatch(
            payments = payments,
            lastModifiedAt = lastRecord?.modifiedAt,
            lastId = lastRecord?.id
        )
    }
}
