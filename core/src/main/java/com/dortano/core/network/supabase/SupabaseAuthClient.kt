package com.dortano.core.network.supabase

import com.dortano.core.model.ApiResult
import com.dortano.core.network.call.apiCall
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The signed-in user's account on the server. */
class SupabaseAuthClient(private val supabase: SupabaseClient) {
    /** The signed-in user's account id, which the server keeps in the user's app_metadata. */
    private val accountId: String?
        get() = supabase.auth.currentUserOrNull()?.appMetadata?.get("account_id")?.jsonPrimitive?.content

    /** Whether the signed-in user's account still exists and is not deleted. */
    suspend fun isActive(): ApiResult<Boolean> = apiCall {
        val account = supabase.from("account").select {
            filter { eq("id", accountId.toString()) }
        }.decodeList<JsonObject>().singleOrNull()
        account != null && (account["deleted_at"] ?: JsonNull) == JsonNull
    }
}
