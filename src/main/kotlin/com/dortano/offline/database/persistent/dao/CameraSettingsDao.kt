/*
 * Declares the Room queries over the camera_settings table: a flow of every row ordered by name, a
 * lookup by IpCameraId, the first row matching a name, a replacing insert, and a delete by id. Ids
 * reach SQL as text through a type converter.
 */
package com.dortano.offline.database.persistent.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.dortano.core.model.IpCameraId
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import kotlinx.coroutines.flow.Flow

/** The IP cameras' settings, by name. */
@Dao
interface CameraSettingsDao {
    @Query("SELECT * FROM camera_settings ORDER BY name")
    fun observeAll(): Flow<List<CameraSettingsEntity>>

    @Query("SELECT * FROM camera_settings WHERE id = :id")
    suspend fun getById(id: IpCameraId): CameraSettingsEntity?

    @Query("SELECT * FROM camera_settings WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): CameraSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CameraSettingsEntity)

    @Query("DELETE FROM camera_settings WHERE id = :id")
    suspend fun deleteById(id: IpCameraId)
}
