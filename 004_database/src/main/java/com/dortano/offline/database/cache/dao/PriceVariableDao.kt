package com.dortano.offline.database.cache.dao

import com.dortano.offline.database.cache.model.PriceVariableEntity

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

interface PriceVariableDao {
    suspend fun insert(entity: PriceVariableEntity)

    suspend fun insertAll(entities: List<PriceVariableEntity>)

    /**
     * Takes a commodity id and an instant, returning the matching entities as a list.
     */
    suspend fun getPriceVariablesAt(commodityId: Uuid, timestamp: Instant): List<PriceVariableEntity>

    /**
     * Returns a Flow of instants for one commodity rather than a single result.
     */
    fun observeTimes(commodityId: Uuid): Flow<List<Instant>>
}
