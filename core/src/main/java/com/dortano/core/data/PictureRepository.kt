package com.dortano.core.data

import com.dortano.core.model.ApiResult
import com.dortano.core.model.Picture
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/** The pictures of tickets, customers, vehicles and users: added on this device, sent, and fetched when shown. */
interface PictureRepository {
    /**
     * Takes one id and gives at most one picture, where getPictures gives all of a vehicle's.
     */
    suspend fun getPicture(ticketId: Uuid): Picture?

    suspend fun getPictures(vehicleId: Uuid): List<Picture>

    /**
     * Unlike uploadPicture, this gives back the Picture, or null, instead of an ApiResult.
     */
    suspend fun addPicture(accountId: Uuid, ownerId: Uuid, entityId: Uuid, entityPath: String, fileName: String, file: Path): Picture?

    suspend fun uploadPicture(accountId: Uuid, entityId: Uuid, entityPath: String, label: String, file: Path): ApiResult<Unit>

    /**
     * Null when no local path can be given for the picture.
     */
    suspend fun resolvePicturePath(accountId: Uuid, picture: Picture): Path?
}
