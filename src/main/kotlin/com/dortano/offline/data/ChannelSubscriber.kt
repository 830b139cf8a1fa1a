/*
 * Subscribes to a Supabase realtime channel and suspends the caller until the subscription is
 * confirmed.
 */
package com.dortano.offline.data

import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.CoroutineScope

internal class ChannelSubscriber(private val channel: RealtimeChannel) {
    suspend fun subscribe(scope: CoroutineScope) {
        channel.subscribe(blockUntilSubscribed = true)
    }
}
