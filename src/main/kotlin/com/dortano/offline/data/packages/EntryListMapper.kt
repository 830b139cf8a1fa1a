/*
 * Maps each emitted list of records element by element with toPackageItem and forwards one list of
 * the same size and order. An empty input emits an empty list.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.FlowCollector

class EntryListMapper(
    private val downstream: FlowCollector<List<ChangeLine>>
) : FlowCollector<List<PackageWithDetails>> {
    override suspend fun emit(value: List<PackageWithDetails>) {
        val converted = value.map { it.toPackageItem() }
        downstream.emit(converted)
    }
}
