/*
 * Receives each list of cached packages and passes it downstream as change lines, converting every
 * element in order with toPackageItem.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.FlowCollector

internal class PackageMappingCollector<T>(
        private val downstream: FlowCollector<List<ChangeLine>>
) : FlowCollector<List<PackageWithDetails>> {
    override suspend fun emit(value: List<PackageWithDetails>) {
        // An empty input list still emits an empty list.
        downstream.emit(value.map { it.toPackageItem() })
    }
}
