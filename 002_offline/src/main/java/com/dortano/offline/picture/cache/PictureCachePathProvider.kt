package com.dortano.offline.picture.cache

import java.util.UUID
import kotlinx.io.files.Path

/**
 * Maps a picture's identifiers to where its downloaded copy is kept on disk.
 */
interface PictureCachePathProvider {
    fun resolve(
        accountId: UUID,
        entityPath: String,
        entityId: UUID,
        fileName: String,
    ): Path
}
