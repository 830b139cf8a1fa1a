package com.dortano.core.model

/**
 * What a call to the server gave: the value, nothing because the server could not be reached, or
 * the server's refusal.
 */
sealed interface SyncOutcome<out T> {
    data class Success<out T>(val value: T) : SyncOutcome<T>

    /** The server could not be reached. */
    data object Empty : SyncOutcome<Nothing>

    /** The server answered with an error; [retryable] when asking again may succeed. */
    data class Failure(val message: ChangeRecord, val retryable: Boolean) : SyncOutcome<Nothing>

    /**
     * Only a success is transformed. Empty and Failure carry no T, so they pass through unchanged
     * as a SyncOutcome<R>.
     */
    fun <R> map(transform: (T) -> R): SyncOutcome<R> = when (this) {
        is Success -> Success(transform(value))
        is Empty -> this
        is Failure -> this
    }

    /** [map] with a transform that suspends (one that writes the value to the cache, say). */
    suspend fun <R> mapSuspend(transform: suspend (T) -> R): SyncOutcome<R> = when (this) {
        is Success -> Success(transform(value))
        is Empty -> this
        is Failure -> this
    }
}
