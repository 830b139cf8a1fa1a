/*
 * Holds an entity list so that runSuspend can insert all of it with one insertAll call on the
 * repository's dao.
 */
package com.dortano.offline.data.quickword

import com.dortano.offline.database.cache.model.QuickWordEntity

internal class SaveQuickWordsLambda(private val repository: QuickWordCacheRepository, private val entities: List<QuickWordEntity>) {
    suspend fun runSuspend() {
        repository.dao.insertAll(entities)
    }
}
