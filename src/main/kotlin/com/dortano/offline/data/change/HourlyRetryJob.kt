/*
 * Repeatedly waits the repository's retryInterval, logs, then clears the user's errored change
 * entries through the change DAO.
 */
package com.dortano.offline.data.change

import com.dortano.offline.sync.SupabaseChangeRepository
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HourlyRetryJob(private val owner: SupabaseChangeRepository, private val userId: Uuid) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Never exits on its own; cancelling the coroutine stops it at delay.
        while (true) {
            delay(SupabaseChangeRepository.retryInterval)
            owner.logger.i { "Hourly retry: clearing errored entries for $userId" }
            owner.changeDao().clearErrored(userId)
        }
    }
}
