package com.dortano.core.network.call

import com.dortano.core.model.ApiResult
import com.dortano.core.model.SyncOutcome

/** [safeApiCall] for sending: the same verdict as an [ApiResult]. */
suspend fun <T> apiCall(call: suspend () -> T): ApiResult<T> = when (val outcome = safeApiCall(call)) {
    is SyncOutcome.Success -> ApiResult.Success(outcome.value)
    is SyncOutcome.Empty -> ApiResult.Empty
    is SyncOutcome.Failure -> ApiResult.Failure(outcome.message, outcome.retryable)
}
