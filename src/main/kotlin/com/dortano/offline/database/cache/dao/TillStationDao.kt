/*
 * Declares till station storage: bulk and single inserts, a suspend lookup by id, and Flow queries
 * keyed by account, by id, or by both, all using raw Uuid keys.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.offline.database.cache.model.TillStationEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

interface TillStationDao {
    suspend fun insertAll(stations: List<TillStationEntity>)

    suspend fun insert(station: TillStationEntity)

    fun observeByAccount(accountId: Uuid): Flow<List<TillStationEntity>>

    fun observeById(id: Uuid): Flow<TillStationEntity?>

    suspend fun getById(id: Uuid): TillStationEntity?

    fun observeByAccountAndId(accountId: Uuid, id: Uuid): Flow<TillStationEntity?>
}
