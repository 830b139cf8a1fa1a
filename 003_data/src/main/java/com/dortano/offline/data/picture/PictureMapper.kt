package com.dortano.offline.data.picture

import com.dortano.core.model.Picture
import com.dortano.core.network.model.PictureDTO
import com.dortano.offline.database.cache.model.PictureEntity

// PictureDTO (remote) to PictureEntity (local).
fun toEntity(dto: PictureDTO): PictureEntity = PictureEntity(
    accountId = dto.accountId,
    id = dto.entityId,
    name = dto.filename.split(".").first(),
    entityPath = dto.entityPath,
    modifiedAt = dto.modifiedAt,
    localPath = null,
)

// PictureEntity to Picture.
fun toModel(entity: PictureEntity): Picture = Picture(
    accountId = entity.accountId,
    id = entity.id,
    name = entity.name,
    entityPath = entity.entityPath,
    modifiedAt = entity.modifiedAt,
    localPath = entity.localPath,
)
