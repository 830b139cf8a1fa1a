/*
 * The outcome of a sync attempt: success, a network failure, or a server error flagged as
 * retryable or not.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeRecord

sealed interface SyncResult {
    data object Success : SyncResult
    data object NetworkError : SyncResult
    data class ServerError(val message: ChangeRecord, val retryable: Boolean) : SyncResult
}
