package com.dortano.offline.data

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream status to whether it is a [SessionStatus.Authenticated].
 */
class BooleanFlow(private val upstream: Flow<SessionStatus>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream value is mapped as it arrives, so the result emits exactly one Boolean per
        // status, duplicates included.
        upstream.collect(AuthenticatedCollector(collector))
    }
}
