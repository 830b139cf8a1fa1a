package com.dortano.offline.data.change

import com.dortano.core.model.UserId
import kotlinx.coroutines.CoroutineScope

/**
 * One-shot job that clears errored change entries for this user; the scope is ignored.
 */
internal class ClearErroredJob(private val owner: ChangeRepository, private val userId: UserId) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.changeDao().clearErrored(userId)
    }
}
