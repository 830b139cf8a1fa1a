/*
 * Reads pages of changed price variables through fetchChangedRows and upserts single variables for
 * the signed-in account. A save returns the server's copy of the written row.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.PriceVariableDTO
import com.dortano.core.network.signedInAccountId
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `price_variable` table. */
class SupabasePriceVariableApi(private val supabase: SupabaseClient) {
    suspend fun fetch(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<PriceVariableDTO>> =
        supabase.fetchChangedRows("price_variable", accountId, since, afterId, limit)

    /** Writes the variable for the signed-in account; the answer is the row as the server keeps it. */
    suspend fun save(save: PriceVariableSave): SyncOutcome<PriceVariableDTO> = safeApiCall {
        // The account comes from the signed-in session, not from the save.
        val accountId = supabase.signedInAccountId
        // With effectiveNow, the date is the device clock at the moment of sending, so a resent
        // save carries a later date than the first attempt.
        val effectiveDate = if (save.effectiveNow) Clock.System.now() else save.effectiveDate
        // select() asks for the written row back, and decodeSingle expects exactly one. Every save
        // writes deleted as false.
        supabase.from("price_variable").upsert(
            row(
                "id" to save.id.uuid, "account_id" to accountId, "variable_name" to save.name,
                "current_value" to save.value.value, "description" to save.description,
                "effective_date" to effectiveDate, "deleted" to false,
            ),
        ) { select() }.decodeSingle<PriceVariableDTO>()
    }
}
