/*
 * Exposes a nullable-weight flow as a non-null one. Each collect call wraps the caller's collector
 * in a WeightDefaultCollector, so nulls arrive as the default weight.
 */
package com.dortano.offline.data.packages

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeightDefaultFlow(
    private val source: Flow<Weight?>
) : Flow<Weight> {
    override suspend fun collect(collector: FlowCollector<Weight>) {
        val normalizer = WeightDefaultCollector(collector)
        source.collect(normalizer)
    }
}
