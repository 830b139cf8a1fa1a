/*
 * Keeps quick words in a local cache that readers observe as mapped shared models, and mirrors
 * writes to a remote API. Each write snapshots the affected cached rows, changes the cache, then
 * calls the remote side, restoring the snapshot if that call throws or returns anything but
 * success. Writes run one at a time under a shared mutex.
 */
package com.dortano.offline.data.quickword

import com.dortano.core.data.QuickWordRepository
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.QuickWordItem
import com.dortano.core.model.QuickWordSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.supabase.SupabaseQuickWordApi
import com.dortano.offline.database.cache.dao.QuickWordDao
import com.dortano.offline.database.cache.model.QuickWordEntity
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Offline-first [QuickWordRepository]. Reads are served from the local
 * cache; writes cache locally first and push to Supabase, rolling back
 * on failure.
 */
@Inject
class QuickWordCacheRepository(
    internal val dao: QuickWordDao,
    internal val remote: SupabaseQuickWordApi,
) : QuickWordRepository {
    /**
     * Serializes sync and remove so one write's snapshot and rollback cannot interleave with
     * another write's cache changes.
     */
    private val mutex = Mutex()

    override fun observeQuickWords(listId: Uuid, userId: Uuid): Flow<List<QuickWordItem>> =
        dao.observeWord(userId, listId).map { rows -> rows.map(QuickWordEntity::toSharedModel) }

    /**
     * NonCancellable keeps a cancelled caller from stopping between the local write and its
     * rollback, which would leave the cache out of step with the remote.
     */
    override suspend fun syncQuickWords(saves: List<QuickWordSave>, userId: Uuid): SyncOutcome<Unit> = withContext(NonCancellable) {
        mutex.withLock { cacheQuickWords(saves) }
    }

    override suspend fun removeQuickWord(id: QuickWordId, userId: Uuid): SyncOutcome<Unit> = withContext(NonCancellable) {
        mutex.withLock {
            // Snapshot taken before deleting; it is empty if the word was not cached, so a
            // rollback then inserts nothing.
            val previous = dao.getByIds(listOf(id))
            dao.delete(id)
            runWithRollback(
                action = { remote.delete(id) },
                rollback = { dao.insertAll(previous) },
            )
        }
    }

    /**
     * Example: saving A and B when only A was cached snapshots the old A; on failure B is deleted
     * and the old A is inserted back.
     */
    private suspend fun cacheQuickWords(saves: List<QuickWordSave>): SyncOutcome<Unit> {
        val previous = dao.getByIds(saves.map(QuickWordSave::id))
        dao.insertAll(saves.map(QuickWordSave::toEntity))
        return runWithRollback(
            action = { remote.upsert(saves) },
            rollback = {
                // Drop rows that were newly added, then restore the previous ones.
                val previousIds = previous.map(QuickWordEntity::id).toSet()
                saves.filter { it.id !in previousIds }.forEach { dao.delete(it.id) }
                dao.insertAll(previous)
            },
        )
    }

    private suspend fun runWithRollback(
        action: suspend () -> SyncOutcome<Unit>,
        rollback: suspend () -> Unit,
    ): SyncOutcome<Unit> {
        val outcome = try {
            action()
        } catch (error: Throwable) {
            rollback()
            throw error
        }
        // A non-success outcome is returned to the caller after rollback rather than thrown.
        if (outcome !is SyncOutcome.Success) rollback()
        return outcome
    }
}
