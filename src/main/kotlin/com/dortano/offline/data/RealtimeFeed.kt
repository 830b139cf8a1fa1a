/*
 * Contract for a named realtime feed: streams Postgres change actions from a channel and loads a
 * SyncResult by key.
 */
package com.dortano.offline.data

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.PostgresAction
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

interface RealtimeFeed {
    val channelName: String

    fun observeChanges(channel: RealtimeChannel, now: Uuid): Flow<PostgresAction>

    suspend fun loadState(key: Uuid): SyncResult
}
