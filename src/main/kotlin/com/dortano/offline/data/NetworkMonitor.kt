/*
 * Tracks two flags: online, which callers set through markOnline and markOffline, and healthy,
 * which only monitorNetwork sets true once the auth health endpoint answers. monitorNetwork must
 * be collected in a coroutine for healthy ever to become true; while the device is online and
 * unhealthy, it probes once per retry delay. The status flows exposed through ConnectionMonitor
 * and NetworkStatusProvider derive from healthy, except onlineStatus, which returns online.
 */
package com.dortano.offline.data

import co.touchlab.kermit.Logger
import com.dortano.core.common.AppPaths
import com.dortano.core.data.ConnectionMonitor
import com.dortano.core.data.NetworkStatusProvider
import com.dortano.core.model.NetworkStatus
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class NetworkMonitor(
    private val config: AppPaths
) : ConnectionMonitor, NetworkStatusProvider {

    private val logger = Logger.withTag("NetworkMonitor")

    private val mutableOnline = MutableStateFlow(false)
    val online: StateFlow<Boolean> = mutableOnline

    private val mutableHealthy = MutableStateFlow(false)
    override val healthy = mutableHealthy.asStateFlow()

    fun markOffline() {
        mutableOnline.value = false
    }

    fun markOnline() {
        mutableOnline.value = true
        // Going online clears health, so monitorNetwork's combined flag turns true and it probes
        // again before the connection is reported as connected.
        mutableHealthy.value = false
    }

    override fun clearHealth() {
        mutableHealthy.value = false
    }

    override fun connectedFlow(): Flow<Boolean> = healthy

    /**
     * Clears the health flag, so the connection counts as down until monitorNetwork's next probe
     * succeeds.
     */
    override fun reconnect() = clearHealth()

    override fun observe(): Flow<NetworkStatus> =
        healthy.map { if (it) NetworkStatus.CONNECTED else NetworkStatus.DISCONNECTED }

    override fun onlineStatus(): Flow<Boolean> = online

    override suspend fun refreshHealth() {
        // A failed probe clears health, but a success leaves it unchanged, because only
        // monitorNetwork sets it true.
        if(!probeHealth())
            mutableHealthy.value = false
    }

    private val httpClient = HttpClient()

    // True when the auth health endpoint answers with a success status within the timeout.
    private suspend fun probeHealth(logErrors: Boolean = true): Boolean = try {
        val httpResponse = withTimeoutOrNull(NetworkTimeouts.timeout){
            httpClient.get("${config.supabaseUrl}/auth/v1/health") {
                header("apiKey", config.anonKey)
            }
        }
        // A timeout yields a null response, which counts as unhealthy, as does any status outside
        // the 2xx range.
        httpResponse?.status?.isSuccess() ?: false
    } catch(ex: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation is not reported as a failed
        // probe.
        coroutineContext.ensureActive()
        if(logErrors) {
            logger.v("Error checking network health", ex)
        }
        false
    }

    suspend fun monitorNetwork() {
        // A probe loop runs only while online and not yet healthy; collectLatest cancels a running
        // loop as soon as either flag changes.
        combine(online, healthy) { online, healthy -> online && !healthy}
            .collectLatest { doCheckNetwork ->
                if(doCheckNetwork) {
                    var failures = 0
                    // Errors are logged only for the first ten attempts; for example, the eleventh
                    // probe passes failures = 10 and stays quiet.
                    while(!probeHealth(failures < 10)) {
                        ++failures
                        delay(NetworkTimeouts.retryDelay)
                    }
                    mutableHealthy.value = true
                }
            }
    }
}
