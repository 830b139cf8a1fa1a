/*
 * Turns a nullable weight flow into a non-null one by collecting the source through
 * WeightCollector, which maps null to Weight.ZERO.
 */
package com.dortano.offline.data.flow

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WeightFlow(private val source: Flow<Weight?>) : Flow<Weight> {
    override suspend fun collect(collector: FlowCollector<Weight>) =
        source.collect(WeightCollector(collector))
}
