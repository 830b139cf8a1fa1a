package com.dortano.core.network

import com.dortano.core.common.AppPaths
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.jsonPrimitive

object SupabaseModule {
    /**
     * The Supabase client for the configured project. The session is kept in memory: the start
     * signs in with its settings each time it runs.
     */
    fun createClient(appPaths: AppPaths): SupabaseClient =
        createSupabaseClient(appPaths.supabaseUrl, appPaths.anonKey) {
            install(Auth) {
                // The session is held only in memory, so each run starts signed out.
                sessionManager = MemorySessionManager()
                // The code verifier is held only in memory, so a sign-in flow cannot continue
                // after a restart.
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            install(Realtime)
            install(Storage)
        }
}

/** The signed-in user's account id, which the server keeps in the user's app_metadata; null when signed out. */
val SupabaseClient.signedInAccountId: String?
    get() = auth.currentUserOrNull()?.appMetadata?.get("account_id")?.jsonPrimitive?.content
