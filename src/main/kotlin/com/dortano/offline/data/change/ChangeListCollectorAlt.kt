/*
 * Behaves like ChangeListCollector: each ChangeEntity list is mapped element by element through
 * toChange, and the result goes to delegate.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.Change2
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlinx.coroutines.flow.FlowCollector

class ChangeListCollectorAlt(private val delegate: FlowCollector<List<Change2>>) : FlowCollector<List<ChangeEntity>> {
    override suspend fun emit(value: List<ChangeEntity>) {
        delegate.emit(value.map { it.toChange() })
    }
}
