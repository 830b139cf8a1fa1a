/*
 * Declares the storage operations for quick words, keyed by account or by word id, including a
 * default that replaces an account's words.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.QuickWordId
import com.dortano.offline.database.cache.model.QuickWordEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

interface QuickWordDao {
    suspend fun insertAll(words: List<QuickWordEntity>)

    suspend fun deleteForAccount(accountId: Uuid)

    /**
     * Clears first and then inserts, so the words just inserted are not removed.
     */
    suspend fun replaceForAccount(accountId: Uuid, words: List<QuickWordEntity>) {
        clearForAccount(accountId)
        insertAll(words)
    }

    suspend fun getByIds(ids: List<QuickWordId>): List<QuickWordEntity>

    suspend fun clearForAccount(accountId: Uuid)

    suspend fun delete(id: QuickWordId)

    fun observeWord(accountId: Uuid, id: Uuid): Flow<List<QuickWordEntity>>
}
