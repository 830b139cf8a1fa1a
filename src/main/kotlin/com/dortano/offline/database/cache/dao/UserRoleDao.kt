/*
 * Room DAO for user_role rows: bulk insert, delete of given rows, and a query deleting every row
 * whose user_id is in the given list.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.UserRoleEntity

@Dao
interface UserRoleDao {

    /**
     * Conflicts replace the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<UserRoleEntity>)

    @Delete
    suspend fun delete(entities: List<UserRoleEntity>)

    @Query("DELETE FROM user_role WHERE user_id IN (:userIds)")
    suspend fun deleteByUserIds(userIds: List<UserId>)
}
