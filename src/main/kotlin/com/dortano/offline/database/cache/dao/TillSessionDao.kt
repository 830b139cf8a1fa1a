package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.dortano.core.model.AccountId
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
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
    fun observeById(id: TillSessionId): Flow<TillSessionEntity?>

    @Query("SELECT * FROM till_session WHERE id = :id")
    suspend fun getById(id: TillSessionId): TillSessionEntity?

    @Query("SELECT * FROM till_session WHERE station_id = :stationId AND closed_at IS NULL LIMIT 1")
    fun observeOpenByStation(stationId: TillStationId): Flow<TillSessionEntity?>

    /**
     * Both range bounds are inclusive and newest sessions come first; a null station or bound
     * turns that filter off. Bounds are compared in the converter's stored form, so that form
     * must sort in time order.
     */
    @Query("""SELECT * FROM till_session
      WHERE account_id = :accountId
        AND (:stationId IS NULL OR station_id = :stationId)
        AND (:from IS NULL OR opened_at >= :from)
        AND (:to IS NULL OR opened_at <= :to)
      ORDER BY opened_at DESC""")
    fun observeInRange(
        accountId: AccountId,
        stationId: TillStationId?,
        from: Instant?,
        to: Instant?,
    ): Flow<List<TillSessionEntity>>

    /** The station's sessions, newest first, of one user when given, opened within the bounds given. */
    @Query("""SELECT * FROM till_session
      WHERE station_id = :stationId
        AND (:userId IS NULL OR user_id = :userId)
        AND (:from IS NULL OR opened_at >= :from)
        AND (:to IS NULL OR opened_at <= :to)
      ORDER BY opened_at DESC""")
    fun observeHistory(
        stationId: Uuid,
        userId: Uuid?,
        from: Instant?,
        to: Instant?,
    ): Flow<List<TillSessionEntity>>
}
