package com.dortano.offline.data.packages

import com.dortano.core.common.value.Weight
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each weight downstream, replacing a missing one with the default weight. */
internal class WeightCollector<T>(
    private val downstream: FlowCollector<Weight>
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so a non-Weight value fails here with ClassCastException while null
     * becomes the default.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as Weight?) ?: Weight.default())
    }
}
