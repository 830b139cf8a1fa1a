/*
 * Serves quick words for one account from the local cache. Each write updates the cache first and
 * then records the matching change with the ChangeLog. Reads convert stored entities to models,
 * and writes convert saves to entities.
 */
package com.dortano.offline.quickword

import com.dortano.core.data.ChangeLog
import com.dortano.core.data.QuickWordRepository
import com.dortano.core.model.Change
import com.dortano.core.model.QuickWord
import com.dortano.core.model.QuickWordSave
import com.dortano.offline.database.cache.dao.QuickWordDao
import com.dortano.offline.database.cache.model.QuickWordEntity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

internal class CachedQuickWordRepository(
    private val cache: QuickWordDao,
    private val syncer: ChangeLog
) : QuickWordRepository {
    /**
     * Returns one snapshot of the account's cached rows, each converted with toModel; unlike
     * observeAll, it emits nothing later.
     */
    suspend fun fetchAll(accountId: UUID): List<QuickWord> {
        return cache.fetchAll(accountId).map(QuickWordEntity::toModel)
    }

    /**
     * The list is mapped again on every emission of the DAO flow, so subscribers get a fresh model
     * list after each cache change.
     */
    fun observeAll(accountId: UUID): Flow<List<QuickWord>> {
        return cache.observeAll(accountId).map { it.map(QuickWordEntity::toModel) }
    }

    // The local write and the recorded change run to completion even if the caller is cancelled.
    override suspend fun save(save: QuickWordSave, accountId: UUID) {
        withContext(NonCancellable) {
            cache.upsert(save.toEntity())
            syncer.record(Change.SaveQuickWords(listOf(save)), accountId)
        }
    }

    /**
     * All entities are upserted in one call, and one change carries the whole list, so an empty
     * list still records a change.
     */
    override suspend fun saveAll(saves: List<QuickWordSave>, accountId: UUID) {
        withContext(NonCancellable) {
            cache.upsertAll(saves.map(QuickWordSave::toEntity))
            syncer.record(Change.SaveQuickWords(saves), accountId)
        }
    }

    /**
     * The cache delete is keyed by id alone; accountId is used only when recording the change.
     */
    override suspend fun delete(quickWordId: UUID, accountId: UUID) {
        withContext(NonCancellable) {
            cache.delete(quickWordId)
            syncer.record(Change.DeleteQuickWord(quickWordId, null), accountId)
        }
    }
}
