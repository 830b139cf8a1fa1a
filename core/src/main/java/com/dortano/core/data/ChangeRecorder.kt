package com.dortano.core.data

import com.dortano.core.model.Change
import kotlin.uuid.Uuid

/**
 * Where repositories record each local edit, to be sent to the server. [accountId] names the
 * queue: the account the change belongs to, which the sender sends for.
 */
interface ChangeRecorder {
    suspend fun record(change: Change, accountId: Uuid)

    /**
     * entityId is passed on as record's accountId, so it names the queue and not the edited
     * entity.
     */
    suspend operator fun invoke(change: Change, entityId: Uuid) = record(change, entityId)
}
