package com.dortano.offline.data.till

import com.dortano.offline.data.SnapshotHolder
import com.dortano.offline.database.cache.db.TillSessionEntity

/** Replaces the till_session cache with the fetched data. */
class StoreSessionsLambda(
    private val source: SnapshotHolder.FetchResult<TillSessionEntity>,
    private val repository: TillSessionRepository
) : suspend () -> Unit {

    /**
     * Deferred write: built in fetchRemote and run later by the queue, so the cache changes only
     * when the queue invokes it.
     */
    override suspend operator fun invoke() {
        repository.cacheDao.replaceAll(source.data)
    }
}
