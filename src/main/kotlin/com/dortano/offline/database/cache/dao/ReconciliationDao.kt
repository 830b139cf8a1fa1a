/*
 * Declares reconciliation storage: suspend inserts of one or many entities, a one-shot weight read
 * by commodity, and Flows of a nullable entity keyed by commodity id or Uuid.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId
import com.dortano.offline.database.cache.model.ReconciliationEntity
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

interface ReconciliationDao {
    suspend fun insert(reconciliation: ReconciliationEntity)

    suspend fun insertAll(reconciliations: List<ReconciliationEntity>)

    /**
     * Emits null while no reconciliation with this id exists.
     */
    fun observeReconciliations(commodityId: CommodityId): Flow<ReconciliationEntity?>

    /**
     * Suspends for a single read instead of returning a Flow.
     */
    suspend fun getWeight(commodityId: CommodityId): Weight?

    fun observeById(id: Uuid): Flow<ReconciliationEntity?>
}
