/*
 * Forwards each emitted weight to the wrapped collector, substituting Weight.ZERO when the value
 * is null.
 */
package com.dortano.offline.data.flow

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.FlowCollector

internal class WeightCollector<T>(private val collector: FlowCollector<Weight>) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit(value as Weight? ?: Weight.ZERO)
}
