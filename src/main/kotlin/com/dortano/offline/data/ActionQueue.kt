package com.dortano.offline.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A serial execution queue that ensures operations are performed in FIFO order
 * and only one operation runs at a time. Also tracks total time spent executing actions.
 *
 * @param scope The coroutine scope for the queue worker
 * @param lookahead The number of actions that can be buffered before enqueue suspends
 */
class ActionQueue(scope: CoroutineScope, lookahead: Int = 1) :
    AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ActionQueue>

    /**
     * Sends suspend once lookahead actions are buffered and not yet taken, which bounds the
     * backlog.
     */
    private val actions = Channel<suspend () -> Unit>(lookahead)

    /**
     * A single worker runs actions one after another, so no two actions ever overlap.
     */
    private val worker = scope.launch {
        for (action in actions) {
            action()
        }
    }

    var elapsed = Duration.ZERO
        private set

    /**
     * Enqueue an operation to be executed after all previously enqueued operations complete.
     * The elapsed time for executing this action is added to the total.
     */
    suspend fun enqueue(action: suspend () -> Unit) {
        actions.send {
            val timeStarted = TimeSource.Monotonic.markNow()
            try {
                action()
            } finally {
                // Time is added even when the action throws; the exception still escapes and ends
                // the worker.
                elapsed += timeStarted.elapsedNow()
            }
        }
    }

    suspend fun shutdown() {
        // Closing stops new sends, but already buffered actions still run before the loop ends.
        actions.close()
        worker.join()
    }
}
