package com.dortano.core.data

import com.dortano.core.model.ApiResult
import com.dortano.core.model.FileKey
import kotlin.uuid.Uuid

/** Uploads a picture file of an entity to the server's storage. */
interface PictureUploader {
    /**
     * filePath is a FileKey here, not the Path that PictureRepository takes.
     */
    suspend fun upload(owner: Uuid, entityId: Uuid, entityPath: String, pathSegment: String, filePath: FileKey): ApiResult<Unit>
}
