/*
 * Suspend job that clears the given user's errored change entries once, through the owner's change
 * DAO, when it runs.
 */
package com.dortano.offline.data.change

import com.dortano.offline.sync.SupabaseChangeRepository
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope

internal class ClearErroredJob(private val owner: SupabaseChangeRepository, private val userId: Uuid) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.changeDao().clearErrored(userId)
    }
}
