/*
 * Reacts to realtime channel status by updating the manager's connected and subscribed flags, and
 * on SUBSCRIBED runs observeConnection for the user.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeRecord
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlin.uuid.Uuid

internal class StatusCollector(
    private val repository: SubscriptionManager,
    private val userId: Uuid,
    private val onChange: (ChangeRecord) -> Unit,
) {

    suspend fun handleStatus(status: RealtimeChannel.Status) {
        // Only SUBSCRIBED sets connected to true; any other status clears it.
        repository.mutableConnected.value = status == RealtimeChannel.Status.SUBSCRIBED

        if (status == RealtimeChannel.Status.SUBSCRIBED) {
            repository.logger.i { "Fetching initial changes from server" }
            repository.mutableSubscribed.value = true
            try {
                repository.observeConnection(
                    userId = userId,
                    onChange = onChange,
                )
            } finally {
                // Runs even if observeConnection throws or is cancelled, so subscribed never stays
                // true after it ends.
                repository.mutableSubscribed.value = false
            }
        } else {
            repository.logger.i { "Subscription lost" }
        }
    }
}
