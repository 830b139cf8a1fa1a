package com.dortano.offline.data.picture

import com.dortano.core.model.Picture
import com.dortano.offline.database.cache.model.PictureEntity

/** Stand-in for the picture mapper's toModel (pictures domain), as tickets and items show their pictures. */
fun toModel(entity: PictureEntity): Picture = Picture(
    accountId = entity.accountId,
    entityId = entity.entityId,
    label = entity.label,
    entityPath = entity.entityPath,
    modifiedAt = entity.modifiedAt,
    localPath = entity.localPath,
)
