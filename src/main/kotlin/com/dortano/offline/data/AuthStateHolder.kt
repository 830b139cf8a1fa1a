package com.dortano.offline.data

import com.dortano.core.auth.AuthSessionStore
import com.dortano.core.data.SessionStateSource
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AuthStateHolder(
    authSessionStore: AuthSessionStore,
    scope: CoroutineScope,
) : SessionStateSource {
    /**
     * The session status is mapped to a plain flag, true only while the status is SessionStatus.Authenticated.
     */
    override val authenticated: StateFlow<Boolean> = authSessionStore.status
        .map { it is SessionStatus.Authenticated }
        .stateIn(scope, SharingStarted.Eagerly, authSessionStore.status.value is SessionStatus.Authenticated)
}
