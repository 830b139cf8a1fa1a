/*
 * Runs one realtime subscription cycle for a user: it resets any open realtime connection, waits
 * for the auth session to pass a validity check, connects and opens the db-changes channel, starts
 * change collection, subscribes, then starts listening. If subscribing exceeds the timeout, the
 * connection monitor is stopped and the method returns; otherwise it suspends until the scope is
 * cancelled.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeRecord
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Limit in seconds for the subscribe step, so 10 gives a 10-second timeout.
 */
private const val SubscribeTimeout = 10

internal class ChannelSubscriber2(
    private val repository: SubscriptionManager,
    private val userId: Uuid,
    private val onChange: (ChangeRecord) -> Unit,
) {

    suspend fun runSubscription(scope: CoroutineScope) {

        // the connection is not disconnected yet, close it
        if (repository.supabase.realtime.status.value != Realtime.Status.DISCONNECTED) {
            repository.supabase.realtime.disconnect()
        }

        repository.supabase.realtime.b()

        // wait for a valid access token
        repository.logger.i { "Waiting for valid access token" }
        // first returns at once if the current session status already passes the check; otherwise
        // it suspends until one does.
        repository.supabase.auth.sessionStatus.first(SessionValidityCheck::check)

        // open changes channel
        repository.logger.d { "Opening realtime channel" }
        repository.supabase.realtime.connect()
        val channel = repository.supabase.realtime.channel("db-changes")

        // Start collecting changes
        repository.collectChanges(
            scope = scope,
            channel = channel,
            userId = userId,
            onChange = onChange,
        )

        // subscribe
        repository.logger.i { "Subscribing to channel" }
        val subscribeSuccess = withTimeoutOrNull(SubscribeTimeout.seconds) {
            ChannelSubscriber(channel).subscribe(scope)
            true
        } ?: run {
            // subscribe timed out
            repository.logger.i { "Subscribe timed out!" }
            repository.connectionMonitor.stop()
            return
        }

        // Start listening to changes
        repository.listenForChanges(
            scope = scope,
            channel = channel,
            userId = userId,
            onChange = onChange,
        )

        // suspend until cancelled
        repository.logger.i { "Waiting for changes from server" }

        awaitCancellation()
    }
}
