package com.dortano.offline.data.change

import com.dortano.core.model.UserId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HourlyRetryJob(private val owner: ChangeRepository, private val userId: UserId) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // Waits before each clear, so the first clear comes one interval after start; loops
            // until the scope is cancelled.
            delay(ChangeRepository.retryInterval)
            owner.logger.i { "Hourly retry: clearing errored entries for $userId" }
            owner.changeDao().clearErrored(userId)
        }
    }
}
