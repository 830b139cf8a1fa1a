/*
 * A coroutine context element, found by its companion key, holding a mutable duration that starts
 * at zero.
 */
package com.dortano.offline.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

class ElapsedTimeContext : AbstractCoroutineContextElement(Key) {
    /**
     * Any code that can reach this element can change this value.
     */
    var elapsed = Duration.ZERO

    companion object Key : CoroutineContext.Key<ElapsedTimeContext>
}
