package com.dortano.offline.database.cache.dao

import com.dortano.core.common.value.Weight
import com.dortano.offline.database.cache.model.ReconciliationEntity

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

interface ReconciliationDao {
    suspend fun insert(reconciliation: ReconciliationEntity)

    suspend fun insertAll(reconciliations: List<ReconciliationEntity>)

    /**
     * Emits null while no reconciliation with this id exists.
     */
    fun observeReconciliations(id: Uuid): Flow<ReconciliationEntity?>

    suspend fun getWeight(id: Uuid): Weight
}
