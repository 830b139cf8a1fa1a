package com.dortano.offline.database.cache.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.dortano.offline.database.cache.model.PictureEntity
import kotlin.uuid.Uuid

@Dao
interface PictureDao {
    /**
     * REPLACE lets saving a picture with an existing key overwrite it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePicture(picture: PictureEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePictures(pictures: List<PictureEntity>)

    @Query("SELECT * FROM picture WHERE entity_id = :entityId AND entity_path = :entityPath ORDER BY label")
    suspend fun findPictures(entityId: Uuid, entityPath: String): List<PictureEntity>

    /**
     * Forgets the local copy of one picture, but only while it still points at localPath; if
     * none matches, nothing is written.
     */
    @Query("UPDATE picture SET local_path = NULL WHERE entity_id = :entityId AND label = :label AND entity_path = :entityPath AND local_path = :localPath")
    suspend fun updatePicture(entityId: Uuid, label: String, entityPath: String, localPath: String)
}
