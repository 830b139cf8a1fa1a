/*
 * Turns a flow of package lists into a flow of change-line lists by collecting the source through
 * a PackageMappingCollector wrapping the caller's collector.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentListFlow(
    private val source: Flow<List<PackageWithDetails>>
) : Flow<List<ChangeLine>> {
    override suspend fun collect(collector: FlowCollector<List<ChangeLine>>) {
        // Each collect call builds its own wrapper, so separate collectors of this flow share no
        // wrapper state.
        source.collect(PackageMappingCollector<Any?>(collector))
    }
}
