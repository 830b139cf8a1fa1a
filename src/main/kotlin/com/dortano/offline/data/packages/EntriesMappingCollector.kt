/*
 * Maps each element of the emitted list with toPackageItem and emits the new list downstream in
 * the same order and size; an empty list emits an empty list.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.FlowCollector

class EntriesMappingCollector(
    private val downstream: FlowCollector<List<ChangeLine>>
) : FlowCollector<List<PackageWithDetails>> {
    override suspend fun emit(value: List<PackageWithDetails>) {
        val converted = value.map { it.toPackageItem() }
        downstream.emit(converted)
    }
}
