package com.dortano.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Whether the server can be reached. */
interface ConnectionMonitor {
    /**
     * A StateFlow, so the current health can be read at once without waiting.
     */
    val healthy: StateFlow<Boolean>

    fun clearHealth()

    suspend fun refreshHealth()

    /** True while the connection is up. */
    fun connectedFlow(): Flow<Boolean>

    /** Drops the connection so that it is made again. */
    fun reconnect()
}
