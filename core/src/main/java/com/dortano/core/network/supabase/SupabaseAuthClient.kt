package com.dortano.core.network.supabase

import com.dortano.core.model.ApiResult
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.apiCall
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.AccountDTO
import com.dortano.core.network.model.AccountUpdateDTO
import com.dortano.core.network.signedInAccountId
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** The signed-in user's account on the server. */
class SupabaseAuthClient(private val supabase: SupabaseClient) {
    private val accountId: String?
        get() = supabase.signedInAccountId

    /** Whether the signed-in user's account still exists and is not deleted. */
    suspend fun isActive(): ApiResult<Boolean> = apiCall {
        // Any answer other than exactly one row, none or several, counts as not active.
        val account = supabase.from("account").select {
            filter { eq("id", accountId.toString()) }
        }.decodeList<JsonObject>().singleOrNull()
        // A row without a deleted_at key counts as not deleted.
        account != null && (account["deleted_at"] ?: JsonNull) == JsonNull
    }

    /** The account's row; a missing row is the server's refusal. */
    suspend fun fetchAccount(acct: Uuid): SyncOutcome<AccountDTO> = safeApiCall {
        supabase.from("account").select {
            filter { eq("id", acct.toString()) }
            // single() asks for exactly one row, so a missing one becomes an error answer, not an
            // empty result.
            single()
        }.decodeAs<AccountDTO>()
    }

    /** Writes the account's settings into its row. */
    suspend fun updateAccount(update: AccountUpdateDTO): SyncOutcome<Unit> = safeApiCall {
        supabase.from("account").update(rowOf(update)) {
            filter { eq("id", update.id.uuid.toString()) }
        }
        Unit
    }
}
