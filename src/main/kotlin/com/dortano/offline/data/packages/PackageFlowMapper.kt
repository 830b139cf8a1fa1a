/*
 * Turns a flow of cached packages with their details into a flow of change lines. Each list from
 * the source is converted before it reaches the collector.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PackageFlowMapper(
    private val source: Flow<List<PackageWithDetails>>,
) : Flow<List<ChangeLine>> {

    override suspend fun collect(collector: FlowCollector<List<ChangeLine>>) {
        // Every collect call subscribes to source again and wraps the caller's collector in the
        // mapping emitter.
        source.collect(
            PackageMappingEmitter<Any?>(collector)
        )
    }
}
