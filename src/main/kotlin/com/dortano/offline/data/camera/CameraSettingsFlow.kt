/*
 * Turns a stream of stored camera setting lists into a stream of IPCameraSettings lists,
 * converting each list as it is collected.
 */
package com.dortano.offline.data.camera

import com.dortano.core.camera.IPCameraSettings
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CameraSettingsFlow(
    private val upstream: Flow<List<CameraSettingsEntity>>,
) : Flow<List<IPCameraSettings>> {
    override suspend fun collect(collector: FlowCollector<List<IPCameraSettings>>) {
        // Conversion happens per emission, so nothing is mapped until collection starts.
        upstream.collect(MappingCollector(collector))
    }
}
