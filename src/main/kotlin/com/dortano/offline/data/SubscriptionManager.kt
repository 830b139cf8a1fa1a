/*
 * Keeps one realtime channel per user open while the connection monitor reports the network as up,
 * and passes changed records to the caller's callback. subscribe switches to the given dispatcher
 * and collects the debounced connection flow. Each "up" value opens a channel, starts a collector
 * for each feed and a status observer, then subscribes. A "down" value, a newer value or an error
 * tears the session down. When the channel reports SUBSCRIBED every feed is fetched once, and
 * after that each change notice refetches its own feed; feeds whose table has pending local
 * changes are skipped and marked stopped.
 */
package com.dortano.offline.data

import co.touchlab.kermit.Logger
import com.dortano.core.data.ConnectionMonitor
import com.dortano.core.data.SubscriptionSource
import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.tableNameFor
import com.dortano.offline.database.persistent.dao.ChangeDao
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * FlowPreview is needed for debounce with a per-value timeout.
 */
@OptIn(FlowPreview::class)
class SubscriptionManager(
    private val subscriptions: Set<RealtimeFeed>,
    private val supabase: SupabaseClient,
    private val connectionMonitor: ConnectionMonitor,
    private val changeDao: ChangeDao,
    private val syncStore: SyncStateRepository,
    private val dispatcher: CoroutineDispatcher,
) : SubscriptionSource {
    private val logger = Logger.withTag("SubscriptionManager")
    /**
     * Installed on each launched collector and fetch inside a supervisorScope, so one feed's
     * failure is logged without cancelling its siblings.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.e(throwable) { "Unhandled subscription exception" }
    }

    private val _connected = MutableStateFlow(false)
    override val connected: Flow<Boolean> get() = _connected

    private val _subscribed = MutableStateFlow(false)
    override val subscribed: StateFlow<Boolean> get() = _subscribed

    override suspend fun subscribe(
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit
    ) = withContext(dispatcher) {
        observeConnection(userId, onChange)
    }

    private suspend fun observeConnection(
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit
    ) {
        // Short delay when the connection comes up, longer one when it goes down.
        connectionMonitor.connectedFlow().debounce { up ->
            if (up) 100L else 5_000L
        }.collectLatest { up ->
            if (!up) {
                logger.i { "Not subscribing" }
                // The previous session was already cancelled and torn down, so nothing stays open
                // while offline.
                return@collectLatest
            }

            try {
                // The scope only ends by cancellation or failure, because the status observer's
                // collection of channel.status is not expected to finish.
                supervisorScope {
                    val channel = supabase.realtime.channel(userId.toString())
                    // Feed change flows are created on the channel before subscribe is called,
                    // since the realtime library registers change listeners when joining.
                    collectFeedChanges(channel, userId, onChange)
                    observeChannel(channel, userId, onChange)
                    channel.subscribe()
                }
            } catch (e: CancellationException) {
                // Cancellation from a newer connection value or from the caller is rethrown, so it
                // is not logged as a failure and does not trigger a reconnect.
                throw e
            } catch (e: Exception) {
                logger.e(e) { "subscription exception" }
                connectionMonitor.reconnect()
            } finally {
                logger.i { "Disconnecting from realtime server" }
                // Runs on every exit path, so neither flag stays true after the session ends.
                _connected.value = false
                _subscribed.value = false
                supabase.realtime.removeAllChannels()
                supabase.realtime.disconnect()
            }
        }
    }

    private fun CoroutineScope.collectFeedChanges(
        channel: RealtimeChannel,
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit,
    ) {
        subscriptions.forEach { feed ->
            feed.observeChanges(channel, userId)
                ?.onEach {
                    // Rebuilt on every notice from all pending change entities; types with no
                    // table name are dropped by mapNotNull.
                    val pendingTables = changeDao.getAll().mapNotNull { entity -> tableNameFor(entity.type) }.toSet()
                    if (pendingTables.contains(feed.channelName)) {
                        logger.i { "Skipping fetch for ${feed.channelName} - pending changes exist" }
                        syncStore.markStopped(feed.channelName)
                        return@onEach
                    }
                    logger.d { "Found new elements for ${feed.channelName}" }
                    fetchFeed(feed, userId, onChange, "subscription data")
                }
                ?.launchIn(this + exceptionHandler)
        }
    }

    private fun CoroutineScope.observeChannel(
        channel: RealtimeChannel,
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit,
    ) {
        launch(exceptionHandler) {
            val updates = channel.status
            updates.collectLatest {
                // Any status other than SUBSCRIBED clears both flags, and collectLatest cancels an
                // initial fetch that is still running.
                if (it != RealtimeChannel.Status.SUBSCRIBED) {
                    _connected.value = false
                    _subscribed.value = false
                    return@collectLatest
                }
                _connected.value = true
                fetchInitialChanges(userId, onChange)
                // subscribed becomes true only after every non-skipped feed has finished its
                // initial fetch.
                _subscribed.value = true
            }
            error("SharedFlow never completes, this call should never return.")
        }
    }

    private suspend fun fetchInitialChanges(
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit,
    ) {
        // Telemetry is reset before timing starts, so the summary covers only this round.
        SyncTelemetry.reportAndReset()
        val start = TimeSource.Monotonic.markNow()
        // Computed once here, so a change queued during the fetch does not affect this round.
        val pendingTables = changeDao.getAll().mapNotNull { entity -> tableNameFor(entity.type) }.toSet()
        // supervisorScope waits for all launched fetches, so the finished metric covers every
        // table, and skipped tables are excluded from it.
        supervisorScope {
            subscriptions.forEach { feed ->
                if (pendingTables.contains(feed.channelName)) {
                    logger.i { "Skipping initial fetch for ${feed.channelName} - pending changes exist" }
                    syncStore.markStopped(feed.channelName)
                    return@forEach
                }
                // Feeds are fetched concurrently.
                launch(exceptionHandler) {
                    fetchFeed(feed, userId, onChange, "initial data")
                }
            }
        }
        SyncTelemetry.logSummary(start.elapsedNow())
        logger.d { "Done fetching initial changes" }
    }

    private suspend fun fetchFeed(
        feed: RealtimeFeed,
        userId: Uuid,
        onChange: (ChangeRecord) -> Unit,
        what: String,
    ) {
        val table = feed.channelName
        // On cancellation the table is marked stopped; on failure the message is recorded. Both
        // rethrow, so syncEntry only sees results that were returned.
        val result = try {
            withContext(LogTagContext(table, syncStore)) {
                feed.loadState(userId)
            }
        } catch (e: CancellationException) {
            syncStore.markStopped(table)
            throw e
        } catch (e: Exception) {
            syncStore.markWithMessage(table, e.message, true)
            throw e
        }
        syncStore.syncEntry(table, result)
        // A network error or a retryable server error triggers a reconnect, which restarts the
        // session. A non-retryable server error passes its message record to onChange.
        when (result) {
            is SyncResult.Success -> Unit
            is SyncResult.NetworkError -> {
                logger.w { "Network error fetching $what for $table" }
                connectionMonitor.reconnect()
            }
            is SyncResult.ServerError -> {
                if (result.retryable) {
                    logger.w { "Transient server error fetching $what for $table; retrying" }
                    connectionMonitor.reconnect()
                } else {
                    logger.e("Server error fetching $what for $table", result.message.cause)
                    onChange(result.message)
                }
            }
        }
    }
}
