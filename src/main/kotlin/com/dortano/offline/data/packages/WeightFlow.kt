/*
 * Exposes a nullable-weight source as a Weight flow. Each collect call wraps the caller's
 * collector in a WeightCollector typed on Weight? and collects the source through it.
 */
package com.dortano.offline.data.packages

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeightFlow(
    private val source: Flow<Weight?>
) : Flow<Weight> {
    override suspend fun collect(collector: FlowCollector<Weight>) {
        val normalizer = WeightCollector<Weight?>(collector)
        source.collect(normalizer)
    }
}
