package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.dortano.offline.database.cache.model.TillSessionEntity

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

@Dao
interface TillSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entity: List<TillSessionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TillSessionEntity)

    @Query("SELECT * FROM till_session WHERE id = :id")
    fun observeById(id: Uuid): Flow<TillSessionEntity?>

    @Query("SELECT * FROM till_session WHERE id = :id")
    suspend fun getById(id: Uuid): TillSessionEntity?

    @Query("SELECT * FROM till_session WHERE account_id = :accountId AND is_deleted = 0 AND closed_at IS NULL")
    fun observeByAccount(accountId: Uuid): Flow<TillSessionEntity?>

    /**
     * Both range bounds are inclusive and newest sessions come first; start and end are compared
     * in the converter's stored form, so that form must sort in time order.
     */
    @Query("""SELECT id, account_id, register_user_id, opened_at, closed_at, opening_float,
             closing_counted, closing_z_figure, variance, closed_by, notes, is_deleted
      FROM till_session
      WHERE account_id = :accountId
        AND register_user_id = :userId
        AND opened_at >= :start
        AND opened_at <= :end
      ORDER BY opened_at DESC""")
    fun observeInRange(
        accountId: Uuid,
        userId: Uuid,
        start: Instant,
        end: Instant,
    ): Flow<List<TillSessionEntity>>
}
