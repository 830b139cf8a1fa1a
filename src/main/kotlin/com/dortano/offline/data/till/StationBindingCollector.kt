package com.dortano.offline.data.till

import com.dortano.core.model.till.StationBinding
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity

import kotlinx.coroutines.flow.FlowCollector

/** Maps a collected device-binding row (nullable — entity or `null`) to the domain model. */
class StationBindingCollector<T>(
    private val delegate: FlowCollector<StationBinding?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast lets a null row pass through as a null binding; any value other than
        // a DeviceStationBindingEntity throws ClassCastException here.
        delegate.emit((value as DeviceStationBindingEntity?)?.run { toModel() })
    }
}
