/*
 * Keeps pictures in a local cache table and moves their files to and from the remote store.
 * addPicture saves a cache row that points at a local file and queues a Change.UploadPicture.
 * upload, the PictureUploader entry point, forwards to uploadPicture, which pushes the file,
 * updates the row and deletes the local copy. resolvePicturePath tries the row's local file first,
 * then a file at the provider's cache path, and downloads only when neither exists. Remote keys
 * take the form accountId/entityPath/entityId/label.jpg.
 */
package com.dortano.offline.picture.cache

import co.touchlab.kermit.Logger
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.PictureUploader
import com.dortano.core.model.AccountId
import com.dortano.core.model.ApiResult
import com.dortano.core.model.Change
import com.dortano.core.model.FileKey
import com.dortano.core.model.Picture
import com.dortano.core.network.supabase.SupabaseRemoteStore
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.database.cache.dao.PictureDao
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.persistent.dao.ChangeDao
import java.io.IOException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

class OfflinePictureRepository(
    private val cacheDao: PictureDao,
    private val remoteStore: SupabaseRemoteStore,
    private val pathProvider: PictureCachePathProvider,
    private val changeQueue: ChangeDao,
    private val fileSystem: FileSystem,
) : PictureRepository, PictureUploader {
    val logger: Logger = Logger.withTag("OfflinePictureRepository")

    /**
     * Reads the rows stored under the "tickets" path for this id and returns only the first one
     * labelled "customer_signature", or null if none has that label.
     */
    override suspend fun getPicture(ticketId: Uuid): Picture? {
        return cacheDao
            .findPictures(ticketId, "tickets").firstOrNull { it.label == "customer_signature" }
            ?.let(::toModel)
    }

    override suspend fun getPictures(vehicleId: Uuid): List<Picture> {
        return cacheDao
            .findPictures(vehicleId, "vehicles")
            .map(::toModel)
    }

    /**
     * NonCancellable lets the cache save and the queue insert finish even if the caller is
     * cancelled between them, so a cached row is not left without its queued upload.
     */
    override suspend fun addPicture(
        accountId: Uuid,
        ownerId: Uuid,
        entityId: Uuid,
        entityPath: String,
        fileName: String,
        file: Path,
    ): Picture? = withContext(NonCancellable) {
        // A missing file returns null before anything is saved or queued.
        if (!fileSystem.exists(file)) {
            logger.d { "Trying to upload non-existent file: $file" }
            return@withContext null
        }
        val entity = PictureEntity(
            accountId = AccountId(accountId),
            entityId = entityId,
            label = fileName,
            entityPath = entityPath,
            modifiedAt = Clock.System.now(),
            localPath = file.toString(),
        )
        cacheDao.savePicture(entity)
        changeQueue.insert(
            ownerId = ownerId,
            change = Change.UploadPicture(
                entityId = entityId,
                entityPath = entityPath,
                label = fileName,
                filePath = file.toString(),
            )
        )

        toModel(entity)
    }

    override suspend fun uploadPicture(
        accountId: Uuid,
        entityId: Uuid,
        entityPath: String,
        label: String,
        file: Path,
    ): ApiResult<Unit> {
        // A missing file is reported as Success, so the caller sees no error, and no upload, cache
        // update or delete happens.
        if (!fileSystem.exists(file)) {
            logger.e { "Trying to upload non-existent file: $file" }
            return ApiResult.Success(Unit)
        }
        val key = remoteKey(
            accountId = accountId,
            entityPath = entityPath,
            entityId = entityId,
            fileName = label,
        )
        val result = remoteStore.upload(key, file)
        // Any result other than Success is returned as it is, and the cache row and the local file
        // are left untouched.
        if (result !is ApiResult.Success) return result

        // The row keeps this file's path even though the file is deleted next. resolvePicturePath
        // then finds that path missing and falls back to the cache path or a download.
        cacheDao.updatePicture(
            entityId = entityId,
            label = label,
            entityPath = entityPath,
            localPath = file.toString(),
        )
        // A failed delete is only logged, and the upload still returns Success.
        try {
            fileSystem.delete(file)
        } catch (e: IOException) {
            logger.e(e) { "Failed to delete file: $file" }
        }
        return result
    }

    override suspend fun resolvePicturePath(
        accountId: Uuid,
        picture: Picture,
    ): Path? {
        val local = picture.localPath?.let(::Path)
        if (local != null && fileSystem.exists(local)) return local

        val key = remoteKey(
            accountId = accountId,
            entityPath = picture.entityPath,
            entityId = picture.entityId,
            fileName = picture.label,
        )
        val target = pathProvider.resolve(
            accountId = accountId,
            entityPath = picture.entityPath,
            entityId = picture.entityId,
            fileName = picture.label,
        )
        // An existing cached file is reused as it is, without contacting the remote store.
        if (fileSystem.exists(target)) return target

        val result = remoteStore.download(key, target)
        return if (result is ApiResult.Success) target else null
    }

    /**
     * For example, account A, entityPath "vehicles", entity E and file name "front" give
     * "A/vehicles/E/front.jpg". The extension is always appended.
     */
    private fun remoteKey(
        accountId: Uuid,
        entityPath: String,
        entityId: Uuid,
        fileName: String,
    ): String {
        val aid = accountId
        return "$aid/$entityPath/$entityId/$fileName.jpg"
    }

    /** Sends a queued upload: the picture's local file under the owner's path. */
    override suspend fun upload(
        owner: Uuid,
        entityId: Uuid,
        entityPath: String,
        pathSegment: String,
        filePath: FileKey,
    ): ApiResult<Unit> = uploadPicture(owner, entityId, entityPath, pathSegment, Path(filePath.path))
}
