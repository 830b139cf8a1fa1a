/*
 * A session is valid only if it is authenticated and its expiry is still after the current system
 * time.
 */
package com.dortano.offline.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlin.time.Clock

internal class SessionValidityCheck {
    suspend fun check(session: SessionStatus): Boolean =
        session is SessionStatus.Authenticated && session.session.expiresAt > Clock.System.now()
}
