package com.dortano.offline.data.till

import com.dortano.core.common.value.Money
import com.dortano.offline.database.cache.model.TillMovementEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits a [Money] balance for each movement list collected from [source]. */
class BalanceFlow(
    private val source: Flow<List<TillMovementEntity>>,
) : Flow<Money> {
    override suspend fun collect(collector: FlowCollector<Money>) {
        // Each collect starts a fresh source collection, so every collector gets its own balance
        // stream.
        source.collect(TillBalanceCollector(downstream = collector))
    }
}
