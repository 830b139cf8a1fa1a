package com.dortano.offline.data.pricevariable

import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest

/**
 * A flow operator that re-evaluates [block] for each upstream value and at every [Instant] contained
 * in that upstream value once it passes. When [block] suspends, a newer upstream value cancels the
 * block and the previous stream's behavior changes are no longer emitted
 */
fun <T> Flow<List<Instant>>.timedTransformLatest(
    now: () -> Instant,
    block: suspend (now: Instant) -> T,
): Flow<T> = transformLatest { behaviorChanges ->
    while (true) {
        // Read the clock once per pass so that block and the search for the next instant use the
        // same time.
        val now = now()
        emit(block(now))

        // Wait for the next instant still ahead; stop once none is left.
        val next = behaviorChanges.filter { it > now }.minOrNull() ?: break
        // next is strictly after now, so the delay is always positive. For example, with changes
        // at 10:00 and 10:05 and now at 10:02, it waits 3 minutes and then runs block again.
        delay(next - now)
    }
}
