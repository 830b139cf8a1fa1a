package com.dortano.core.data

import com.dortano.core.model.ChangeState
import com.dortano.core.model.SyncStatus
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Sync status for the app: each table's state, and the state of sending local changes. */
interface SyncRepository {
    fun observeUploadStates(): Flow<ChangeState>

    fun observeSyncItems(userId: Uuid): Flow<List<SyncStatus>>
}
