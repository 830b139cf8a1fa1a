package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The buyers of the account's shipments, kept in the cache; saves are queued for the server. */
interface BuyerRepository {
    suspend fun getBuyer(uuid: Uuid): Buyer

    fun observeBuyer(uuid: Uuid): Flow<Buyer>

    fun observeBuyerPages(buyBatchUuid: Uuid, pageSize: Int): Flow<PagingData<Buyer>>

    suspend fun saveBuyer(buyBatchUuid: Uuid, save: BuyerSave)
}
