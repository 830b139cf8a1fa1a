/*
 * Runs one attempt of a realtime subscription: it attaches a change listener per handler to the
 * channel, subscribes with a timeout, starts each handler's catch-up fetch, then suspends until
 * its scope is cancelled. Children are launched in the caller's scope, so cancelling that scope
 * stops every listener and the fetch.
 */
package com.dortano.offline.sync.subscription

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.RealtimeChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

internal class SubscriptionLoop(
    private val manager: SubscriptionManager,
    private val channel: RealtimeChannel,
    private val userId: UUID,
    private val onChange: (Table) -> Unit,
) {
    suspend fun start(scope: CoroutineScope) {
        manager.logger.i { "Opening realtime channel" }
        manager.supabaseClient.auth.b()

        // Ensure all realtime listeners are set up before subscribing.
        for (handler in manager.handlers) {
            // A handler returning null gets no listener; otherwise its flow is collected in scope
            // and each change is passed back to that same handler with the user and callback.
            handler.changes(channel, userId)?.onEach { change ->
                handler.handle(change, userId, onChange)
            }?.launchIn(scope)
        }

        manager.logger.i { "Subscribing to channel" }

        // Give up on this attempt if subscribing takes longer than 10 seconds.
        val subscribed = withTimeoutOrNull(10.seconds) { channel.subscribe(blockUntilSubscribed = true) }
        if (subscribed == null) {
            manager.logger.e { "Subscribe timed out, investigate why" }
            // Cancels the listeners already launched so the caller's coroutineScope can finish;
            // returning normally lets SubscriptionManager's loop begin a fresh attempt on the same
            // channel.
            scope.coroutineContext.cancelChildren()
            return
        }

        manager.logger.i { "Fetching new changes from server" }
        // Starts only once the subscription is confirmed, so the catch-up fetch runs while live
        // listeners are already active.
        scope.launch {
            for (handler in manager.handlers) handler.fetchChanges(userId)
        }

        manager.logger.i { "Waiting for changes from server" }
        // Never returns normally; the attempt ends only when the scope is cancelled or a launched
        // child throws.
        awaitCancellation()
    }
}
