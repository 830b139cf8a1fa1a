package com.dortano.core.model

/**
 * What sending something to the server gave: its reply, no reply (the server could not be
 * reached), or the server's refusal, with whether asking again may succeed.
 */
sealed interface ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>

    /**
     * No reply: Empty carries neither a value nor an error.
     */
    data object Empty : ApiResult<Nothing>

    /**
     * The error is a ChangeRecord, the same type SubscriptionSource hands to onChange.
     */
    data class Failure(val error: ChangeRecord, val isRetryable: Boolean) : ApiResult<Nothing>
}
