package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The carriers of the account's shipments, kept in the cache; saves are queued for the server. */
interface CarrierStore {
    suspend fun fetchCarrier(uuid: Uuid): Carrier

    fun observeCarrier(uuid: Uuid): Flow<Carrier>

    /**
     * pageSize sets how many carriers each page of the PagingData loads.
     */
    fun pagedCarriers(uuid: Uuid, pageSize: Int): Flow<PagingData<Carrier>>

    /**
     * Written to the cache and queued, so the server may not have it yet on return.
     */
    suspend fun saveCarrier(uuid: Uuid, carrier: CarrierSave)
}
