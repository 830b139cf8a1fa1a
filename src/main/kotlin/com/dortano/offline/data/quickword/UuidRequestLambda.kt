/*
 * Holds a Uuid so that runSuspend can ask the repository's remote to delete that quick word and
 * return its SyncOutcome unchanged.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.model.SyncOutcome
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class UuidRequestLambda(private val repository: QuickWordCacheRepository, private val uuid: Uuid) {
    suspend fun runSuspend(): SyncOutcome<Unit> = repository.remote.deleteQuickWord(uuid)
}
