package com.dortano.offline.data.picture

import com.dortano.core.model.Picture
import com.dortano.core.network.model.PictureDTO
import com.dortano.offline.database.cache.model.PictureEntity

// PictureDTO (remote) to PictureEntity (local).
fun toEntity(dto: PictureDTO): PictureEntity = PictureEntity(
    accountId = dto.accountId,
    entityId = dto.entityId,
    label = dto.filename.split(".").first(),
    entityPath = dto.entityPath,
    modifiedAt = dto.modifiedAt,
    localPath = null,
)

// PictureEntity to Picture.
fun toModel(entity: PictureEntity): Picture = Picture(
    accountId = entity.accountId,
    entityId = entity.entityId,
    label = entity.label,
    entityPath = entity.entityPath,
    modifiedAt = entity.modifiedAt,
    localPath = entity.localPath,
)
