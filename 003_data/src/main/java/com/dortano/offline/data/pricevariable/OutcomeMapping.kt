package com.dortano.offline.data.pricevariable

import com.dortano.core.model.SyncOutcome

/** [SyncOutcome.map] for a [transform] that suspends (a cache write, say). */
internal inline fun <T, R> SyncOutcome<T>.mapSuspend(transform: (T) -> R): SyncOutcome<R> = when (this) {
    is SyncOutcome.Success -> SyncOutcome.Success(transform(value))
    is SyncOutcome.Empty -> this
    is SyncOutcome.Failure -> this
}
