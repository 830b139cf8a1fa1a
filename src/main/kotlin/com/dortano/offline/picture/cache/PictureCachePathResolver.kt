/*
 * Builds picture cache paths as cacheDirectory/account/entityPath/entityId/fileName.jpg. It throws
 * IllegalArgumentException for any path that does not resolve inside the cache directory.
 */
package com.dortano.offline.picture.cache

import co.touchlab.kermit.Logger
import com.dortano.core.common.AppDirectories
import com.dortano.core.model.AccountId
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

class PictureCachePathResolver(
    private val fileSystem: FileSystem,
    private val appDirectories: AppDirectories,
) : PictureCachePathProvider {
    private val logger = Logger.withTag("PictureCacheManagerImpl")

    override fun resolve(
        accountId: Uuid,
        entityPath: String,
        entityId: Uuid,
        fileName: String,
    ): Path {
        val base = appDirectories.cacheDirectory()
        val target = Path(
            base = base,
            AccountId(accountId).toString(),
            entityPath,
            entityId.toString(),
            "$fileName.jpg",
        )
        return requireInside(base, target)
    }

    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before the check.
     * java.nio Path.startsWith compares whole name elements, so a sibling such as "cache2" does
     * not pass for "cache". The base itself is also rejected, and the target is returned without
     * canonicalization.
     */
    private fun requireInside(base: Path, target: Path): Path {
        val baseDir = File(base.toString()).canonicalFile.toPath()
        val file = File(target.toString()).canonicalFile.toPath()
        if (!file.startsWith(baseDir) || file == baseDir) {
            logger.e { "Picture path outside cache directory: $target" }
            throw IllegalArgumentException("Picture path outside cache directory: $target")
        }
        return target
    }
}
