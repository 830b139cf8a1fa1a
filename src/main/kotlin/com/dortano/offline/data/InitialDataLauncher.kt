/*
 * Wraps one fetch request so it can be started later from a coroutine scope.
 */
package com.dortano.offline.data

import com.dortano.core.model.ChangeRecord
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid

private class InitialDataLauncher(
    private val owner: SubscriptionManager,
    private val source: RealtimeFeed,
    private val uuid: Uuid,
    private val onResult: (ChangeRecord) -> Unit
) {
    suspend fun runSuspend(handle: CoroutineScope) {
        // Hands the stored feed, id and callback to the owner, labelled "initial data".
        owner.fetchSubscription(
            source,
            uuid,
            onResult,
            "initial data"
        )
    }
}
