/*
 * Builds and cleans local file paths for cached pictures, grouped by account, entity path and
 * entity id under the app cache directory. Both path builders and the cleanup share
 * getAccountDirectory, and every path they produce goes through requireInside. requireInside
 * throws if the path leaves the cache directory or equals it. deleteCachedPictures lists one such
 * directory and removes smaller and unsized variants of a picture. It logs failed deletes instead
 * of throwing them.
 */
package com.dortano.offline.data.picture

import co.touchlab.kermit.Logger
import com.dortano.core.common.AppPaths
import com.dortano.core.common.util.joinPath
import com.dortano.core.model.AccountId
import com.dortano.offline.picture.cache.PictureCachePathProvider
import dev.zacsweers.metro.Inject
import java.io.File
import java.io.IOException
import kotlin.uuid.Uuid
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

@Inject
class PictureCacheManagerImpl(
    private val fileSystem: FileSystem,
    private val appPaths: AppPaths,
) : PictureCacheManager, PictureCachePathProvider {

    private val logger = Logger.withTag("PictureCacheManagerImpl")

    // Layout: {cacheDir}/{accountId}/{entityPath}/{entityId}/{name}-{suffix}.jpg
    override fun getPicturePath(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
        pictureName: String,
        size: String,
    ): Path {
        val accountDir = getAccountDirectory(accountId, entityPath, entityId)
        // The name is checked again after joining, because pictureName or size may contain
        // separators or ".." even when the directory passed the check; e.g. "avatar" with size
        // "256" gives avatar-256.jpg.
        return requireInside(accountDir.joinPath("$pictureName-$size.jpg"))
    }

    // The picture as downloaded, without a size: {cacheDir}/{accountId}/{entityPath}/{entityId}/{name}.jpg
    override fun resolve(
        accountId: Uuid,
        entityPath: String,
        entityId: Uuid,
        fileName: String,
    ): Path {
        val accountDir = getAccountDirectory(AccountId(accountId), entityPath, entityId)
        return requireInside(accountDir.joinPath("$fileName.jpg"))
    }

    override fun deleteCachedPictures(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
        pictureName: String,
        size: String,
    ) {
        val accountDir = getAccountDirectory(accountId, entityPath, entityId)
        val exists = fileSystem.metadataOrNull(accountDir)?.isDirectory == true
        // A missing directory means nothing was cached yet, so the call returns quietly.
        if (!exists) return

        // A non-numeric size turns the whole call into a no-op, so no variant is removed.
        val thresholdSize = size.toLongOrNull() ?: return
        val filesToDelete = fileSystem.list(accountDir)
            .filter { file ->
                val name = file.name
                val isMatch = name == "$pictureName.jpg" ||
                              (name.startsWith("$pictureName-") && name.endsWith(".jpg"))
                if (!isMatch) return@filter false

                val fileSize = name
                    .removePrefix("$pictureName-")
                    .removeSuffix(".jpg")
                    .toLongOrNull()

                // A file is deleted when its suffix is below the threshold or not a number. With
                // threshold 256, avatar.jpg, avatar-128.jpg and avatar-thumb.jpg go, while
                // avatar-256.jpg and avatar-512.jpg stay.
                fileSize == null || fileSize < thresholdSize
            }

        for (file in filesToDelete) {
            // Each delete is guarded on its own, so one failure does not stop the remaining files.
            try {
                fileSystem.delete(file)
            } catch (e: IOException) {
                logger.w(e) { "Failed to delete cache file: $file" }
            }
        }
    }

    private fun getAccountDirectory(
        accountId: AccountId,
        entityPath: String,
        entityId: Uuid,
    ): Path = requireInside(appPaths.getCacheDirectory()
        .joinPath(
            accountId.uuid.toString(),
            entityPath,
            entityId.toString(),
        ))

    private fun requireInside(target: Path): Path {
        val baseDir = File(appPaths.getCacheDirectory().toString()).canonicalFile.toPath()
        val file = File(target.toString()).canonicalFile.toPath()
        // Canonical paths resolve ".." and symlinks before comparing. java.nio Path.startsWith
        // compares whole name elements, so a sibling such as cache2 does not count as inside
        // cache. Equality is rejected so that empty components cannot resolve to the cache root
        // itself.
        if (!file.startsWith(baseDir) || file == baseDir) {
            logger.e { "Picture path outside cache directory: $target" }
            throw IllegalArgumentException("Picture path outside cache directory: $target")
        }
        return target
    }
}
