package com.dortano.core.resolver

import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.DisabledCameraId
import java.util.concurrent.ConcurrentHashMap

/** Which camera takes the pictures for a purpose. */
fun interface CameraIdResolver {
    /**
     * Never null: a purpose with no camera still resolves to some id.
     */
    suspend fun resolve(purpose: CameraPurpose): CameraId
}

/** The camera chosen for each purpose on this machine, kept in memory; with none chosen, pictures are off. */
class CameraChoices : CameraIdResolver {
    /**
     * A concurrent map, so choosing and resolving may run on different threads.
     */
    private val chosen = ConcurrentHashMap<CameraPurpose, CameraId>()

    fun choose(purpose: CameraPurpose, camera: CameraId) {
        // A later choice for the same purpose replaces the earlier one.
        chosen[purpose] = camera
    }

    override suspend fun resolve(purpose: CameraPurpose): CameraId = chosen[purpose] ?: DisabledCameraId
}
