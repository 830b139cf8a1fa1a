package com.dortano.core.data

import com.dortano.core.model.Change
import com.dortano.core.model.Change2
import com.dortano.core.model.ChangeErrors
import com.dortano.core.model.ChangeStatus
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The queue of local changes: what is recorded, what is being sent, what failed. */
interface ChangeLog : ChangeRecorder {
    suspend fun submitChange(change: Change, uuid: Uuid)

    /**
     * Recording a change is submitting it, so both names reach one method.
     */
    override suspend fun record(change: Change, accountId: Uuid) = submitChange(change, accountId)

    /**
     * Observed as Change2 rows, not as the Change that was submitted.
     */
    fun observeChanges(uuid: Uuid): Flow<List<Change2>>

    fun observeChangeStatus(uuid: Uuid): Flow<ChangeStatus?>

    fun observeChangeErrors(uuid: Uuid): Flow<ChangeErrors>

    /**
     * Takes the queue row's Long id, not the edited entity's Uuid.
     */
    suspend fun deleteChangeById(id: Long)
}
