/*
 * Adapts a flow of nullable package records into a flow of nullable change lines; each collect
 * call wraps the caller's collector in an EntityMappingCollector and collects the source through
 * it.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntityFlowMapper(
    private val source: Flow<PackageWithDetails?>
) : Flow<ChangeLine?> {
    override suspend fun collect(collector: FlowCollector<ChangeLine?>) {
        val mapper = EntityMappingCollector(collector)
        source.collect(mapper)
    }
}
