/*
 * Turns a flow of cached movement lists into TillMovement lists; each collect starts a fresh
 * source collection, with MovementListMapper converting every list.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.TillMovement
import com.dortano.offline.database.cache.model.TillMovementEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MovementListFlow(private val source: Flow<List<TillMovementEntity>>) : Flow<List<TillMovement>> {
    override suspend fun collect(collector: FlowCollector<List<TillMovement>>) = source.collect(MovementListMapper(collector))
}
