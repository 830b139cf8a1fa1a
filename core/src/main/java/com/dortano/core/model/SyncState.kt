package com.dortano.core.model

import kotlin.time.Instant

/** Where one table's sync stands. */
sealed interface SyncState {
    /**
     * No fetch is running or queued for this table.
     */
    data object Idle : SyncState

    data object Queued : SyncState

    /** Fetching; [progress] rows so far. */
    data class Progress(val progress: Int) : SyncState

    /**
     * [retryable] has the same meaning as in SyncOutcome.Failure. [message] is null when the
     * failure gave no text.
     */
    data class Failed(val message: String?, val retryable: Boolean) : SyncState
}

/** One table's sync state, when it last finished and when it last succeeded. */
data class SyncStatus(
    val job: String,
    val state: SyncState,
    val lastCompletedAt: Instant?,
    val lastSuccessAt: Instant?,
)

/** Where the sending of local changes stands. */
sealed interface ChangeState {
    data object Idle : ChangeState

    /**
     * Local changes are being sent now.
     */
    data object Active : ChangeState

    /** Waiting for the connection. */
    data object Waiting : ChangeState

    /** A send is being retried: [attempts] so far, the last [error] if any. */
    data class Pending(val attempts: Int, val error: String?) : ChangeState
}
