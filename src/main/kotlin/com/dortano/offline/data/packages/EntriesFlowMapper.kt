/*
 * Adapts a flow of package-record lists into a flow of change-line lists. Each collect call wraps
 * the caller's collector in an EntriesMappingCollector and collects the source again.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntriesFlowMapper(
    private val source: Flow<List<PackageWithDetails>>
) : Flow<List<ChangeLine>> {
    override suspend fun collect(collector: FlowCollector<List<ChangeLine>>) {
        val mapper = EntriesMappingCollector(collector)
        source.collect(mapper)
    }
}
