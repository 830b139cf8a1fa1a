/*
 * Calls the outside leads service over HTTP with Ktor, using the Supabase client for nothing.
 * getLeadById answers a Lead or null; getDoNotBuys gives the same verdicts safeApiCall does: Empty
 * when the service cannot be reached, Failure (retryable on 429 or 5xx) for an error status, and a
 * non-retryable Failure for a body that does not decode. Both rethrow cancellation so coroutine
 * cancellation still works.
 */
package com.dortano.core.network.leads

import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.LeadKey
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.leads.DoNotBuy
import com.dortano.core.model.leads.Lead
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.uuid.Uuid
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The outside leads service at [baseUrl] (a stand-in in tests and local runs): leads by id, and
 * the do-not-buy entries matching a customer's name or license.
 */
class LeadsNetworkApi(private val baseUrl: String, private val client: HttpClient = HttpClient(CIO)) {
    /**
     * ignoreUnknownKeys lets decoding succeed when the service sends fields that Lead or DoNotBuy
     * lack.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The lead, or null when the service has none with this id or cannot be asked. */
    suspend fun getLeadById(id: Uuid): Lead? = try {
        val response = client.get("$baseUrl/leads/$id")
        // Any status outside 2xx, 404 included, gives null; a body that does not decode throws
        // SerializationException, which is not caught here.
        if (response.status.isSuccess()) json.decodeFromString<Lead>(response.bodyAsText()) else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        null
    }

    /**
     * The do-not-buy entries matching the parts of the key that are set.
     */
    suspend fun getDoNotBuys(key: LeadKey): SyncOutcome<List<DoNotBuy>> = try {
        val response = client.get("$baseUrl/do-not-buys") {
            // Only the non-null parts of the key become query parameters.
            key.familyName?.let { parameter("family_name", it) }
            key.givenNames?.let { parameter("given_names", it) }
            key.licenseNumber?.let { parameter("license_number", it) }
        }
        if (response.status.isSuccess()) {
            SyncOutcome.Success(json.decodeFromString<List<DoNotBuy>>(response.bodyAsText()))
        } else {
            // 429 and 5xx are worth retrying; other errors, such as 400 or 404, are not.
            val retryable = response.status == HttpStatusCode.TooManyRequests || response.status.value >= 500
            SyncOutcome.Failure(ChangeRecord(IOException("Leads service answered ${response.status}")), retryable)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        // An IOException means no answer came, which is reported as Empty.
        SyncOutcome.Empty
    } catch (e: SerializationException) {
        SyncOutcome.Failure(ChangeRecord(e), false)
    }
}
