package com.dortano.offline.database.cache.dao

import com.dortano.core.model.AccountId
import com.dortano.offline.database.cache.model.PriceVariableEntity

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow

interface PriceVariableDao {
    suspend fun insert(entity: PriceVariableEntity)

    suspend fun insertAll(entities: List<PriceVariableEntity>)

    /**
     * Takes an account id and an instant, returning the matching entities as a list.
     */
    suspend fun getPriceVariablesAt(accountId: AccountId, at: Instant): List<PriceVariableEntity>

    /**
     * Returns a Flow of instants for one account rather than a single result.
     */
    fun observeTimes(accountId: AccountId): Flow<List<Instant>>
}
