/*
 * Suspend predicate that returns true only for an authenticated session whose access token differs
 * from the token captured at construction.
 */
package com.dortano.offline.data.change

import io.github.jan.supabase.auth.status.SessionStatus

internal class AccessTokenChangedCheck(private val token: String) : suspend (SessionStatus) -> Boolean {
    override suspend fun invoke(session: SessionStatus): Boolean {
        return session is SessionStatus.Authenticated &&
            (session as SessionStatus.Authenticated).session.accessToken != token
    }
}
