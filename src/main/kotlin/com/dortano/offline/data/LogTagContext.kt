/*
 * A coroutine context element that sends sync start and progress reports to the repository under
 * its own tag.
 */
package com.dortano.offline.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LogTagContext(
    private val tag: String,
    private val syncStates: SyncStateRepository,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Lookup key, so coroutineContext[LogTagContext] returns this element.
     */
    companion object Key : CoroutineContext.Key<LogTagContext>

    fun markStarted() {
        syncStates.markStarted(tag)
    }

    fun markProgress(progress: Int) {
        syncStates.markProgress(tag, progress)
    }
}
