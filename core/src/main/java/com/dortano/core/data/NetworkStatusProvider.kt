/*
 * Two flows: whole NetworkStatus values, or a plain online Boolean.
 */
package com.dortano.core.data

import com.dortano.core.model.NetworkStatus
import kotlinx.coroutines.flow.Flow

interface NetworkStatusProvider {
    fun observe(): Flow<NetworkStatus>

    fun onlineStatus(): Flow<Boolean>
}
