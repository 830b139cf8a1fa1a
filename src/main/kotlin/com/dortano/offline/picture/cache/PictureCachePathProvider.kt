/*
 * Maps a picture's account, entity path, entity id and name to its local cache file.
 */
package com.dortano.offline.picture.cache

import kotlin.uuid.Uuid
import kotlinx.io.files.Path

interface PictureCachePathProvider {
    fun resolve(
        accountId: Uuid,
        entityPath: String,
        entityId: Uuid,
        fileName: String,
    ): Path
}
