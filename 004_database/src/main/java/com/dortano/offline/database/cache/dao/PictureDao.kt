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

    @Query("SELECT * FROM picture WHERE customer_id = :customerId AND kind = :kind")
    suspend fun findPictures(customerId: Uuid, kind: String): List<PictureEntity>

    /**
     * Updates every picture of that customer and kind, not just one; if none match, nothing is
     * written and no row is added.
     */
    @Query("UPDATE picture SET file_name = :fileName, path = :path WHERE customer_id = :customerId AND kind = :pictureType")
    suspend fun updatePicture(customerId: Uuid, pictureType: String, fileName: String, path: String)
}
