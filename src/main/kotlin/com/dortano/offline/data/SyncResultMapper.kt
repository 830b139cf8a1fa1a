/*
 * Maps each operation result to the matching sync result and passes the server error's message and
 * retry flag straight through.
 */
package com.dortano.offline.data

fun toSyncResult(result: OperationResult): SyncResult = when (result) {
    is OperationResult.Success -> SyncResult.Success
    is OperationResult.NetworkError -> SyncResult.NetworkError
    is OperationResult.ServerError -> SyncResult.ServerError(result.message, result.retryable)
}
