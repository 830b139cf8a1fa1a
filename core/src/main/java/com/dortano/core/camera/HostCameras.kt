package com.dortano.core.camera

import com.dortano.core.model.CameraId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

/** The back end's machine has no camera of its own; its cameras are the IP cameras in its settings. */
class HostCameraSource : CameraSource {
    override fun observeNames(): Flow<Map<CameraId?, String>> = flowOf(emptyMap())

    override fun supportsDefaultCamera(): Boolean = false
}

/**
 * Finds IP cameras without service discovery: a camera's service name is its host (and port),
 * reached over http. Each camera found is kept as the properties it was found with; no service
 * here offers URLs of its own, so the settings' URLs are the ones used.
 */
class HostCameraAddressResolver : CameraAddressResolver {
    private val properties = MutableStateFlow<List<IpCameraProperties>>(emptyList())

    override fun observeProperties(): Flow<List<IpCameraProperties>> = properties.asStateFlow()

    override suspend fun resolveAddress(settings: IPCameraSettings): AddressResult {
        // A camera with no service name cannot be found, and nothing is recorded for it.
        val host = settings.serviceName ?: return AddressResult.Error("No service name")
        // A name that leaves no host after URI parsing, such as one with spaces, is rejected.
        val address = "http://$host".toUrlOrNull() ?: return AddressResult.Error("Not a host: $host")
        val found = IpCameraProperties(host, settings.serviceType, address)
        // This drops any earlier entry for the same host, so resolving twice keeps one entry,
        // moved to the end.
        properties.update { list -> list.filter { it.serviceName != host } + found }
        return AddressResult.Success(address)
    }

    /**
     * This always returns null: nothing here offers URLs beyond the camera's settings.
     */
    override suspend fun resolveSnapshotUrl(address: String, username: String?, password: String?): String? = null

    override suspend fun resolveStreamUrl(address: String, username: String?, password: String?): String? = null
}
