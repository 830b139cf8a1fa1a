package com.dortano.offline.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any value that is not a SessionStatus.Authenticated, including null, emits false.
 */
class AuthenticatedCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value is SessionStatus.Authenticated)
    }
}
