/*
 * Deferred cache write for till sessions: it holds a fetch result and a TillMovementSyncSource,
 * does nothing until invoked, and then passes the fetched rows to tillSessionDao.replaceAll.
 */
package com.dortano.offline.data.till

import com.dortano.offline.data.SnapshotHolder
import com.dortano.offline.database.cache.db.TillSessionEntity

/** Replaces the cached rows with the fetched data. */
class PersistSessionsLambda(
    private val source: SnapshotHolder.FetchResult<TillSessionEntity>,
    private val repository: TillMovementSyncSource
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        repository.tillSessionDao.replaceAll(source.data)
    }
}
