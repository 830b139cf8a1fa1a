package com.dortano.core.camera

import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.IpCameraId
import java.net.URI
import kotlinx.coroutines.flow.Flow

/**
 * The settings of one IP camera: its name, the network service it is found by, and its snapshot
 * and stream URLs, in which `{address}` stands for the address the camera is found at.
 */
data class IPCameraSettings(
    val id: IpCameraId,
    val name: String,
    val serviceType: String?,
    val serviceName: String?,
    val snapshotUrl: String?,
    val streamUrl: String?,
    val username: String?,
    val password: String?,
)

/** An IP camera found on the network: its service and the address it answers at. */
data class IpCameraProperties(val serviceName: String, val serviceType: String?, val address: String)

/** Where a camera was found, or why it was not. */
sealed interface AddressResult {
    data class Success(val address: String) : AddressResult

    /**
     * Failure is reported as a message in the result, not thrown.
     */
    data class Error(val message: String) : AddressResult
}

/** What connecting to a camera gave: its URLs and credentials, or why there are none. */
sealed interface CameraConnectionResult

/** A camera reached: the URLs to stream and snap it at, and the credentials they need. */
data class CameraConnection(
    val streamUrl: String?,
    val snapshotUrl: String?,
    val username: String?,
    val password: String?,
) : CameraConnectionResult

/** A camera that could not be reached, with why. */
data class CameraConnectionError(val message: String) : CameraConnectionResult

/** The cameras built into this device. */
interface CameraSource {
    /**
     * This maps camera ids to display names; HostCameraSource gives an empty map.
     */
    fun observeNames(): Flow<Map<CameraId?, String>>

    fun supportsDefaultCamera(): Boolean
}

/** Finds IP cameras on the network and the URLs their service offers. */
interface CameraAddressResolver {
    fun observeProperties(): Flow<List<IpCameraProperties>>

    /**
     * HostCameraAddressResolver also records each camera it resolves, so observeProperties lists
     * it afterwards.
     */
    suspend fun resolveAddress(settings: IPCameraSettings): AddressResult

    /**
     * Null means no URL is offered for this address; HostCameraAddressResolver always returns
     * null.
     */
    suspend fun resolveSnapshotUrl(address: String, username: String?, password: String?): String?

    suspend fun resolveStreamUrl(address: String, username: String?, password: String?): String?
}

/** The IP cameras' settings, kept on this device, and connections to them. */
interface CameraRepository {
    fun observeCameras(): Flow<List<IPCameraSettings>>

    fun observeCameraProperties(): Flow<List<IpCameraProperties>>

    fun observeCameraNames(): Flow<Map<CameraId?, String>>

    suspend fun resolveCameraId(purpose: CameraPurpose): CameraId

    suspend fun getCameraSettings(id: IpCameraId): IPCameraSettings?

    suspend fun getCameraSettingsByName(name: String): IPCameraSettings?

    suspend fun saveCameraSettings(settings: IPCameraSettings)

    suspend fun deleteCameraSettings(id: IpCameraId)

    suspend fun connectCamera(id: IpCameraId, refresh: Boolean): CameraConnectionResult
}

/** This text if it is an absolute URL with a host, else null. */
fun String.toUrlOrNull(): String? =
    runCatching { URI(this) }.getOrNull()?.takeIf { it.scheme != null && it.host != null }?.let { this }
