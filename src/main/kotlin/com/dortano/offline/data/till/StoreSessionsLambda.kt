/*
 * Deferred till session cache write that TillSessionRepository enqueues on an ActionQueue;
 * invoking it passes the fetched entities to the repository's internal cacheDao.insertAll.
 */
package com.dortano.offline.data.till

import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.model.TillSessionEntity

/** Replaces the till_session cache with the fetched data. */
internal class StoreSessionsLambda(
    private val source: FetchResult<List<TillSessionEntity>>,
    private val repository: TillSessionRepository
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        repository.cacheDao.insertAll(source.data)
    }
}
