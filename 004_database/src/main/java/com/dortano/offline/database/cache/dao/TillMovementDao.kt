package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.dortano.offline.database.cache.model.TillMovementEntity

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

@Dao
interface TillMovementDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<TillMovementEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TillMovementEntity)

    /**
     * Soft-deleted movements (is_deleted other than 0) are left out of the observed list.
     */
    @Query(
        """
        SELECT * FROM till_movement
         WHERE account_id = :accountId
           AND is_deleted = 0
    """
    )
    fun observeByAccount(accountId: Uuid): Flow<List<TillMovementEntity>>

    /**
     * Unlike observeByAccount, this lookup does not filter is_deleted, so a soft-deleted row is
     * still returned.
     */
    @Query("SELECT * FROM till_movement WHERE id = :id")
    suspend fun getById(id: Uuid): TillMovementEntity?
}
