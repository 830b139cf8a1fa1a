/*
 * Keeps IP camera settings in a DAO and builds connection details from them. Settings rows are
 * mapped to domain objects on read. connectCamera takes the user's URLs, asks the address resolver
 * for an address when one is needed, fills "{address}" placeholders or lets the resolver produce
 * the URLs, and caches the result per camera. Saving or deleting settings writes through the DAO
 * first and then drops that camera's cache entry, so the next connect rebuilds it from fresh
 * settings.
 */
package com.dortano.offline.data.camera

import co.touchlab.kermit.Logger
import com.dortano.core.camera.AddressResult
import com.dortano.core.camera.CameraAddressResolver
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraConnectionError
import com.dortano.core.camera.CameraConnectionResult
import com.dortano.core.camera.CameraRepository
import com.dortano.core.camera.CameraSource
import com.dortano.core.camera.IPCameraSettings
import com.dortano.core.camera.IpCameraProperties
import com.dortano.core.camera.toUrlOrNull
import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.DisabledCameraId
import com.dortano.core.model.IpCameraId
import com.dortano.core.resolver.CameraIdResolver
import com.dortano.offline.database.persistent.dao.CameraSettingsDao
import io.ktor.http.Url
import io.ktor.http.hostWithPort
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

public class CameraRepositoryImpl(
    private val settingsDao: CameraSettingsDao,
    private val cameraSource: CameraSource,
    private val cameraIdResolver: CameraIdResolver,
    private val addressResolver: CameraAddressResolver,
) : CameraRepository {
    private val logger = Logger.withTag("CameraRepositoryImpl")

    public override fun observeCameras(): Flow<List<IPCameraSettings>> =
        settingsDao.observeAll().map { entities -> entities.map { it.toSettings() } }

    public override fun observeCameraProperties(): Flow<List<IpCameraProperties>> =
        addressResolver.observeProperties()

    public override suspend fun resolveCameraId(purpose: CameraPurpose): CameraId =
        cameraIdResolver.resolve(purpose)

    public override suspend fun getCameraSettings(id: IpCameraId): IPCameraSettings? =
        settingsDao.getById(id)?.toSettings()

    // Resolved connections per camera; dropped when the camera's settings change.
    private val connectionCache: MutableMap<CameraId, CachedConnection> = HashMap()

    public override suspend fun connectCamera(
        id: IpCameraId,
        refresh: Boolean,
    ): CameraConnectionResult {
        // Removing the entry first forces the full resolution below to run again and replace the
        // cached result.
        if (refresh) connectionCache.remove(id)

        val cached = connectionCache[id]
        if (cached != null) {
            logger.i { "Using cached connection: $cached" }
            return CameraConnection(
                streamUrl = cached.streamUrl,
                snapshotUrl = cached.snapshotUrl,
                username = cached.username,
                password = cached.password,
            )
        }
        // Unknown cameras return an error before anything is cached.
        val settings = getCameraSettings(id) ?: return CameraConnectionError("Camera does not exist")
        var streamUrl: String?
        var snapshotUrl: String?

        var userUrl: String? = if (settings.snapshotUrl.isNullOrBlank()) null else settings.snapshotUrl
        // Blank or empty URLs become null so they count as not provided; after the next line
        // userUrl holds the stream URL, not the snapshot URL.
        snapshotUrl = userUrl
        userUrl = if (settings.streamUrl.isNullOrBlank()) null else settings.streamUrl
        streamUrl = userUrl

        // True only when both stream and snapshot URLs are given; with one missing, a configured
        // service still triggers address resolution.
        val urlsProvided = userUrl != null && snapshotUrl != null
        val needsAddress = (snapshotUrl != null && "{address}" in snapshotUrl) || (streamUrl != null && "{address}" in streamUrl)
        var address: String? = null

        // if a service is set and urls aren't provided, or if "{address}" is used in urls, then ask resolver to populate address
        if ((settings.serviceName != null && !urlsProvided) || needsAddress) {
            // A resolver error returns at once, so nothing is cached and the next call tries
            // again.
            when (val result = addressResolver.resolveAddress(settings)) {
                is AddressResult.Success -> address = result.address
                is AddressResult.Error -> return CameraConnectionError("Could not find camera address: ${result.message}")
            }
        }

        snapshotUrl = if (snapshotUrl != null) {
            if (address != null) snapshotUrl.replace("{address}", Url(address).hostWithPort, ignoreCase = true) else snapshotUrl
        } else {
            val snapUrl = address?.let { addressResolver.resolveSnapshotUrl(it, settings.username, settings.password) }
            snapUrl?.toUrlOrNull()
        }

        streamUrl = if (streamUrl != null) {
            if (address != null) streamUrl.replace("{address}", Url(address).hostWithPort, ignoreCase = true) else streamUrl
        } else {
            val stream = address?.let { addressResolver.resolveStreamUrl(it, settings.username, settings.password) }
            stream?.toUrlOrNull()
        }

        // The result is cached even when both URLs end up null, and it stays until refresh, save
        // or delete removes it.
        connectionCache[id] = CachedConnection(
            streamUrl = streamUrl,
            snapshotUrl = snapshotUrl,
            username = settings.username,
            password = settings.password,
        )

        return CameraConnection(
            streamUrl = streamUrl,
            snapshotUrl = snapshotUrl,
            username = settings.username,
            password = settings.password,
        )
    }

    public override suspend fun saveCameraSettings(settings: IPCameraSettings) {
        withContext(NonCancellable) { // don't cancel midway
            settingsDao.upsert(settings.toEntity())
        }
        // This runs only after the upsert finishes, so a later connectCamera rebuilds from the
        // stored settings.
        connectionCache.remove(settings.id)
    }

    public override suspend fun getCameraSettingsByName(name: String): IPCameraSettings? =
        settingsDao.getByName(name)?.toSettings()

    public override fun observeCameraNames(): Flow<Map<CameraId?, String>> =
        observeCameras().combine(cameraSource.observeNames()) { cameras, names ->
            val defaults = if (cameraSource.supportsDefaultCamera()) {
                // The null key stands for no explicit camera. Because later maps win on equal keys
                // in the sum below, names from stored settings override source names, and both
                // override these defaults.
                mapOf(null to "Default", DisabledCameraId to "Disable")
            } else {
                mapOf(null to "Disabled")
            }
            defaults + names + cameras.associate { it.id to it.name }
        }

    public override suspend fun deleteCameraSettings(id: IpCameraId) {
        withContext(NonCancellable) {
            settingsDao.deleteById(id)
        }
        connectionCache.remove(id)
    }

    /**
     * Holds the computed URLs and credentials for reuse, with a toString that hides secrets for
     * logging.
     */
    private data class CachedConnection(
        val streamUrl: String?,
        val snapshotUrl: String?,
        val username: String?,
        val password: String?,
    ) {
        // URLs may contain userInfo credentials; mask them.
        override fun toString(): String {
            val safeStream = streamUrl?.replace(userInfoPattern, "$1***@")
            val safeSnapshot = snapshotUrl?.replace(userInfoPattern, "$1***@")
            // Only the password is masked; the username is printed as is.
            val safePassword = if (password == null) "null" else "***"
            return "IPCameraCoordinates(streamUrl=$safeStream, snapshotUrl=$safeSnapshot, username=$username, password=$safePassword)"
        }

        private companion object {
            // Matches "scheme://userInfo@host" and keeps the scheme while dropping the credentials.
            val userInfoPattern = Regex("^([a-z][a-z0-9+.-]*://)[^/?#]*@", RegexOption.IGNORE_CASE)
        }
    }
}
