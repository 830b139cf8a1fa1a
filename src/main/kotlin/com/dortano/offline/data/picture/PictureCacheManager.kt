package com.dortano.offline.data.picture

import com.dortano.core.model.AccountId
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/**
 * Manages the local cache directory for downloaded pictures.
 */
interface PictureCacheManager {
    /**
     * Returns the path where a picture should be cached locally.
     */
    fun getPicturePath(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
        pictureName: String,
        size: String,
    ): Path
    /**
     * Deletes cached files of the picture whose numeric suffix is below [size],
     * as well as those without a numeric suffix.
     */
    fun deleteCachedPictures(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
        pictureName: String,
        size: String,
    )
}
