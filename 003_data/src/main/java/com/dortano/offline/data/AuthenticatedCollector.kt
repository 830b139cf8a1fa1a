package com.dortano.offline.data

import io.github.jan.supabase.auth.d.c
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any value that is not a c.a, including null, emits false.
 */
class AuthenticatedCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value is c.a)
    }
}
