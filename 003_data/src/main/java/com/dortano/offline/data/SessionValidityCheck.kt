package com.dortano.offline.data

import io.github.jan.supabase.auth.d.c
import kotlin.time.Clock

internal class SessionValidityCheck {
    /**
     * False for any other session subtype; an expiry exactly at now counts as expired.
     */
    suspend fun check(session: c): Boolean =
        session is c.a && session.a().expiresAt > Clock.System.now()
}
