/*
 * A coroutine exception handler that logs uncaught failures and reports them to the subscription
 * manager's connection monitor.
 */
package com.dortano.offline.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The element is stored under whichever key the caller passes in.
 */
class LoggingExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val holder: SubscriptionManager,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is skipped so that ordinary coroutine cancellation is neither logged nor
        // counted as a connection failure.
        if (exception !is CancellationException) {
            holder.logger.e(exception) { "Uncaught exception" }
            holder.connectionMonitor.handleFailure()
        }
    }
}
