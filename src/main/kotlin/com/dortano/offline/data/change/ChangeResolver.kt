/*
 * Turns the result of sending a change into a SyncOutcome. For a zero-status result,
 * checkAccountStatus first runs the supplied account request, and toOutcome combines both results
 * to pick the outcome.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.ApiResult
import com.dortano.core.network.model.UpdateResult

/**
 * A zero status is either a success whose UpdateResult reports zero rows or a non-retryable
 * failure. A success holding any other value is not a zero status.
 */
fun ApiResult<*>.isZeroStatus() =
    when (this) {
        is ApiResult.Success -> (value as? UpdateResult)?.rowCount == 0L
        is ApiResult.Failure -> !isRetryable
        is ApiResult.Empty -> false
    }

/**
 * request runs only for zero-status results; otherwise toOutcome receives null.
 */
suspend fun ApiResult<*>.checkAccountStatus(
    request: suspend () -> ApiResult<Boolean>,
) = (if (isZeroStatus()) request().toAccountCheck() else null).let { toOutcome(it) }

/**
 * A non-retryable failure of the check itself counts as Active, so the outcome follows the
 * original result.
 */
fun ApiResult<Boolean>.toAccountCheck() =
    when (this) {
        is ApiResult.Success -> if (value) AccountCheck.Active else AccountCheck.Inactive
        is ApiResult.Empty -> AccountCheck.Unknown
        is ApiResult.Failure -> if (isRetryable) AccountCheck.Unknown else AccountCheck.Active
    }

/**
 * The check counts only when this result is a zero status. Example: a non-retryable failure gives
 * AccountInactive with Inactive, Terminal with Active or null, and Transient with Unknown.
 */
fun ApiResult<*>.toOutcome(accountCheck: AccountCheck?) =
    (if (isZeroStatus()) accountCheck else null)
        .let { f ->
            when (this) {
                is ApiResult.Success ->
                    when (f) {
                        null, AccountCheck.Active -> SyncOutcome.Sent
                        AccountCheck.Inactive ->
                            SyncOutcome.AccountInactive("The update matched no rows")

                        AccountCheck.Unknown ->
                            SyncOutcome.Transient("Unable to check the account's status", null)
                    }

                is ApiResult.Empty -> SyncOutcome.Transient(null, null)
                is ApiResult.Failure ->
                    if (!isRetryable && f != AccountCheck.Unknown) {
                        if (f == AccountCheck.Inactive) {
                            SyncOutcome.AccountInactive(error.toString())
                        } else {
                            SyncOutcome.Terminal(error.toString(), error.cause)
                        }
                    } else {
                        SyncOutcome.Transient(error.toString(), error.cause)
                    }
            }
        }
