/*
 * Cold flow adapter that collects the source through ChangeListCollectorAlt on each collect, so
 * downstream receives Change2 lists instead of ChangeEntity lists.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.Change2
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChangeListFlowAlt(private val source: Flow<List<ChangeEntity>>) : Flow<List<Change2>> {
    override suspend fun collect(collector: FlowCollector<List<Change2>>) {
        source.collect(ChangeListCollectorAlt(collector))
    }
}
