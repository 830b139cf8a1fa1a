/*
 * Converts camera settings between the stored entity form and IPCameraSettings, copying
 * credentials and URLs across.
 */
package com.dortano.offline.data.camera

import com.dortano.core.camera.IPCameraSettings
import com.dortano.offline.database.persistent.model.CameraSettingsEntity

/**
 * The entity's type becomes serviceType and thumbnailUrl becomes snapshotUrl.
 */
fun CameraSettingsEntity.toSettings() =
    IPCameraSettings(
        id = id,
        name = name,
        serviceType = type,
        serviceName = serviceName,
        snapshotUrl = thumbnailUrl,
        streamUrl = streamUrl,
        username = username,
        password = password,
    )

/**
 * Arguments are positional, so their order must follow the entity constructor; the fifth is always
 * null.
 */
fun IPCameraSettings.toEntity() =
    CameraSettingsEntity(
        id,
        name,
        serviceType,
        serviceName,
        null,
        streamUrl,
        snapshotUrl,
        username,
        password,
    )
