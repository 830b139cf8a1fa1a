package com.dortano.core.network.call

import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.SyncOutcome
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Runs one call to the server and says how it went: no answer (the server could not be reached)
 * is [SyncOutcome.Empty]; an error answer is a [SyncOutcome.Failure], retryable when the server
 * was busy or failing (408, 429, 5xx); an answer that does not decode is a failure too.
 */
suspend fun <T> safeApiCall(call: suspend () -> T): SyncOutcome<T> = try {
    // Exceptions other than the ones caught below are not caught, so they reach the caller.
    SyncOutcome.Success(call())
} catch (e: CancellationException) {
    // Rethrown so a cancelled coroutine stops, instead of being reported as a failed call.
    throw e
} catch (e: RestException) {
    // Example: a 503 or a 429 is retryable; a 400 or a 404 is final.
    SyncOutcome.Failure(ChangeRecord(e), e.statusCode == 408 || e.statusCode == 429 || e.statusCode >= 500)
} catch (e: HttpRequestException) {
    SyncOutcome.Empty
} catch (e: HttpRequestTimeoutException) {
    SyncOutcome.Empty
} catch (e: SerializationException) {
    SyncOutcome.Failure(ChangeRecord(e), false)
}
