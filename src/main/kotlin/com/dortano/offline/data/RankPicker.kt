/*
 * Returns the highest-ranked change state, or Idle for an empty collection; a retried or failed
 * Pending outranks a plain Pending.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeState

internal fun pickHighestRank(states: Collection<ChangeState>): ChangeState {
    return states.maxByOrNull { it.rankOf() } ?: ChangeState.Idle
}

private fun ChangeState.rankOf(): Int = when (this) {
    ChangeState.Idle -> 0
    ChangeState.Active -> 1
    ChangeState.Waiting -> 2
    is ChangeState.Pending -> if (attempts > 1 || error != null) 4 else 3
}
