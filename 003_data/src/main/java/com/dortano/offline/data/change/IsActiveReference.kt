package com.dortano.offline.data.change

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.supabase.SupabaseAuthClient

/**
 * Wraps the client's isActive call as a function value, forwarding its SyncOutcome unchanged.
 */
internal class IsActiveReference(private val receiver: SupabaseAuthClient) :
    suspend () -> SyncOutcome<Boolean> {
    override suspend operator fun invoke(): SyncOutcome<Boolean> = receiver.isActive()
}
