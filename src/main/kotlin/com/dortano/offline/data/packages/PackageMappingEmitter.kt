/*
 * Receives each list of cached packages and emits one list of change lines downstream, converting
 * every element in order.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.FlowCollector

internal class PackageMappingEmitter<T>(
    private val downstream: FlowCollector<List<ChangeLine>>,
) : FlowCollector<List<PackageWithDetails>> {

    override suspend fun emit(value: List<PackageWithDetails>) {
        // Suspends until downstream has accepted the mapped list.
        downstream.emit(value.map { it.toPackageItem() })
    }
}
