package com.dortano.offline.data.change

import com.dortano.core.model.ApiResult
import com.dortano.core.network.supabase.SupabaseAuthClient

/**
 * Wraps the client's isActive call as a function value, forwarding its result unchanged.
 */
internal class IsActiveReference(private val receiver: SupabaseAuthClient) :
    suspend () -> ApiResult<Boolean> {
    override suspend operator fun invoke(): ApiResult<Boolean> = receiver.isActive()
}
