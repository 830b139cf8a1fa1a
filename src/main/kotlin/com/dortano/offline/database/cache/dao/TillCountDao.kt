/*
 * Declares batch insertion of till counts, where a row clashing on a key replaces the existing
 * one.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy

import com.dortano.offline.database.cache.model.TillCountEntity

@Dao
interface TillCountDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<TillCountEntity>)
}
