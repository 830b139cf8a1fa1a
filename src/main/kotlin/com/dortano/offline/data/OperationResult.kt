package com.dortano.offline.data

import com.dortano.core.model.ChangeRecord
import kotlin.time.Instant

/**
 * The outcome of an operation.
 */
sealed interface OperationResult {
    /**
     * Represents a successful operation.
     *
     * @property changeCount The number of changes.
     * @property mostRecentTime The time of the most recent change, or null.
     * @property mostRecentId The ID of the most recent change, or null.
     */
    data class Success(
        val changeCount: Int,
        val mostRecentTime: Instant?,
        val mostRecentId: String?,
    ) : OperationResult

    /**
     * Represents a network error.
     */
    data object NetworkError : OperationResult

    /**
     * Represents a server-side error.
     *
     * @property message The error message.
     * @property retryable Whether the operation may be retried.
     */
    data class ServerError(val message: ChangeRecord, val retryable: Boolean) : OperationResult
}
