/*
 * Collector adapter that maps each incoming ChangeEntity list through toChange and forwards the
 * resulting Change2 list to the delegate.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.Change2
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlinx.coroutines.flow.FlowCollector

class ChangeListCollector(private val delegate: FlowCollector<List<Change2>>) : FlowCollector<List<ChangeEntity>> {
    override suspend fun emit(value: List<ChangeEntity>) {
        delegate.emit(value.map { it.toChange() })
    }
}
