/*
 * Exposes the Supabase client's session status as a StateFlow, so a reader sees the current status
 * at once and every later change.
 */
package com.dortano.core.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.StateFlow

/** The signed-in session of the Supabase client. */
class AuthSessionStore(supabase: SupabaseClient) {
    val status: StateFlow<SessionStatus> = supabase.auth.sessionStatus
}
