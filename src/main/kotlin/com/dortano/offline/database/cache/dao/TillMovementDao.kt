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
     * The movements of one till session, oldest first.
     */
    @Query("SELECT * FROM till_movement WHERE session_id = :uuid ORDER BY created_at ASC")
    fun observeBySession(uuid: Uuid): Flow<List<TillMovementEntity>>

    /**
     * The movement that records the given ticket, or null when none does.
     */
    @Query("SELECT * FROM till_movement WHERE ticket_id = :uuid ORDER BY created_at DESC, id DESC LIMIT 1")
    suspend fun getByTicketId(uuid: Uuid): TillMovementEntity?
}
