/*
 * Copies a cached picture entity's entity id, entity path, label and local file into the core
 * Picture model.
 */
package com.dortano.offline.picture.cache

import com.dortano.core.model.Picture
import com.dortano.offline.database.cache.model.PictureEntity

fun toPicture(entity: PictureEntity): Picture = Picture(
        entityId = entity.entityId,
        entityPath = entity.entityPath,
        label = entity.label,
        localFile = entity.localFile
    )
