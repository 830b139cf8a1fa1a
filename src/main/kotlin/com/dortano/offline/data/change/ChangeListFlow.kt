/*
 * Flow adapter: collecting it collects the source, with ChangeListCollector converting each list
 * before it reaches the caller's collector.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.Change2
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wraps a ChangeEntity-stream flow and emits domain Change2 rows. */
class ChangeListFlow(private val source: Flow<List<ChangeEntity>>) : Flow<List<Change2>> {
    /**
     * Nothing runs until collect is called, and each call collects source anew.
     */
    override suspend fun collect(collector: FlowCollector<List<Change2>>) {
        source.collect(ChangeListCollector(collector))
    }
}
