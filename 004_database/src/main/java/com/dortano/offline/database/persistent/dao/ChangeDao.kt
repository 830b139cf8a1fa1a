package com.dortano.offline.database.persistent.dao

import androidx.room3.Dao
import androidx.room3.Query
import com.dortano.offline.database.persistent.model.ChangeEntity

/**
 * The queue of local changes, oldest first.
 */
@Dao
interface ChangeDao {
    @Query("SELECT * FROM `change` ORDER BY id")
    suspend fun getAll(): List<ChangeEntity>
}
