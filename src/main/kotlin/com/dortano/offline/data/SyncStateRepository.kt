/*
 * Holds in-memory sync state for each realtime feed channel and each upload lane, and exposes both
 * as flows. Job updates pass through updateEntry or syncEntry into entryStates. observeSyncItems
 * combines entryStates with completion times from the cache database, giving one SyncStatus per
 * channel. Lane updates go into laneStates, which uploadStates reduces to a single ChangeState.
 */
package com.dortano.offline.data

import com.dortano.core.data.SyncRepository
import com.dortano.core.model.ChangeState
import com.dortano.core.model.SyncState
import com.dortano.core.model.SyncStatus
import com.dortano.offline.database.cache.CacheDatabase
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

@Inject
class SyncStateRepository(
    feeds: Set<RealtimeFeed>,
    private val dao: CacheDatabase,
) : SyncRepository {
    private data class Entry(
        val state: SyncState,
        val lastCompletedAt: Instant?,
    )

    /**
     * Sorted once at construction, so observeSyncItems lists jobs in alphabetical order. Entries
     * for names outside feeds are stored but never listed.
     */
    private val jobNames = feeds.map { it.channelName }.sorted()
    private val entryStates = MutableStateFlow<Map<String, Entry>>(emptyMap())
    private val laneStates = MutableStateFlow<Map<UploadLane, ChangeState>>(emptyMap())

    override fun observeUploadStates(): Flow<ChangeState> = uploadStates

    /**
     * distinctUntilChanged drops a lane update when the merged state is equal to the one emitted
     * before it.
     */
    private val uploadStates: Flow<ChangeState> =
        MappedStateFlow(laneStates)
            .distinctUntilChanged()

    override fun observeSyncItems(userId: Uuid): Flow<List<SyncStatus>> =
        combine(entryStates, dao.observeSyncItems(userId)) { states, persisted ->
            val completed = persisted.associate { it.tableName to it.completedAt }
            // A job with no entry reports Idle and a null lastCompletedAt. lastSuccessAt comes
            // from the persisted row whose tableName equals the job name.
            jobNames.map { job ->
                val entry = states[job]
                SyncStatus(
                    job = job,
                    state = entry?.state ?: SyncState.Idle,
                    lastCompletedAt = entry?.lastCompletedAt,
                    lastSuccessAt = completed[job],
                )
            }
        }

    fun markQueued(job: String) = updateEntry(job, SyncState.Queued)

    fun markStarted(job: String) = updateEntry(job, SyncState.Progress(0))

    fun markStopped(job: String) = updateEntry(job, SyncState.Idle)

    fun markProgress(
        job: String,
        implementedPercent: Int,
    ) = updateEntry(job, SyncState.Progress(implementedPercent))

    fun markWithMessage(
        job: String,
        message: String?,
        retryable: Boolean,
    ) = updateEntry(job, SyncState.Failed(message, retryable))

    fun setLaneState(
        lane: UploadLane,
        state: ChangeState,
    ) = laneStates.update { it + (lane to state) }

    suspend fun syncEntry(
        job: String,
        outcome: SyncResult,
    ) {
        // Only Success sets lastCompletedAt to now; both error branches keep the previous time. A
        // network error is always marked retryable and has no message.
        when (outcome) {
            is SyncResult.Success ->
                entryStates.update { map ->
                    map + (job to Entry(SyncState.Idle, Clock.System.now()))
                }

            is SyncResult.NetworkError -> markWithMessage(job, null, retryable = true)
            is SyncResult.ServerError -> markWithMessage(job, outcome.message.resolve(), outcome.retryable)
        }
    }

    private fun updateEntry(
        job: String,
        state: SyncState,
    ) = entryStates.update { map ->
        val current = map[job]
        // The existing lastCompletedAt is carried over, so a state change alone never clears it.
        map + (job to Entry(state, current?.lastCompletedAt))
    }

}
