/*
 * Keeps a realtime channel open for a user only while the network reports online. Each new status
 * cancels the previous block through collectLatest; an online status creates the channel and
 * repeatedly runs SubscriptionLoop in a fresh coroutineScope, and the channel is removed whenever
 * that block ends.
 */
package com.dortano.offline.sync.subscription

import co.touchlab.kermit.Logger
import com.dortano.core.data.NetworkStatusProvider
import com.dortano.offline.sync.QuickWordSource
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Handles realtime subscriptions to the database.
 */
class SubscriptionManager(
    internal val handlers: Set<QuickWordSource>,
    internal val supabaseClient: SupabaseClient,
    private val dataSource: NetworkStatusProvider
) {
    internal val logger = Logger.withTag("SubscriptionManager")

    /**
     * Subscribes to realtime changes for the given user while the network status reports online.
     */
    suspend fun subscribe(
        userId: UUID,
        onChange: (Table) -> Unit
    ) {
        // distinctUntilChanged stops a repeated status from tearing down and rebuilding a working
        // channel.
        dataSource.onlineStatus().distinctUntilChanged().collectLatest { isOnline ->
            val channel = when {
                // When offline the block logs and returns before creating a channel, so the
                // finally cleanup never runs for that status.
                isOnline -> supabaseClient.realtime.channel("db-changes")
                else -> return@collectLatest logger.i { "Not subscribing" }
            }

            // Re-run the subscription until it fails or is cancelled.
            try {
                while (true) {
                    // start returns normally only after a subscribe timeout, so the loop retries;
                    // any other exit is by exception.
                    coroutineScope { SubscriptionLoop(this@SubscriptionManager, channel, userId, onChange).start(this) }
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation from collectLatest or the caller is not swallowed as an
                // ordinary failure.
                throw cause
            } catch (cause: Exception) {
                // Any other error stops retrying for this status; a new attempt waits until the
                // status changes.
                logger.e(cause) { "subscription exception" }
            } finally {
                logger.i { "Closing subscription channel" }
                // NonCancellable lets the removal suspend and finish even while this block is
                // being cancelled.
                withContext(NonCancellable) { supabaseClient.realtime.removeChannel(channel) }
            }
        }
    }

}
