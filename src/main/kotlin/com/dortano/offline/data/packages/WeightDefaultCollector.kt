/*
 * Replaces a null weight with Weight.defaultValue() before forwarding it, so the downstream
 * collector only receives non-null weights; non-null values pass through unchanged.
 */
package com.dortano.offline.data.packages

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.FlowCollector

class WeightDefaultCollector(
    private val downstream: FlowCollector<Weight>
) : FlowCollector<Weight?> {
    override suspend fun emit(value: Weight?) {
        val normalized = value ?: Weight.defaultValue()
        downstream.emit(normalized)
    }
}
