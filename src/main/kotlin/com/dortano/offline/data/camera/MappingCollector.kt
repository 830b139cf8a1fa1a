/*
 * Wraps a downstream collector so each received list of stored camera entities is forwarded as an
 * IPCameraSettings list of the same order and size.
 */
package com.dortano.offline.data.camera

import com.dortano.core.camera.IPCameraSettings
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import kotlinx.coroutines.flow.FlowCollector

class MappingCollector(
    private val downstream: FlowCollector<List<IPCameraSettings>>,
) : FlowCollector<List<CameraSettingsEntity>> {
    override suspend fun emit(value: List<CameraSettingsEntity>) {
        downstream.emit(value.map { it.toSettings() })
    }
}
