/*
 * Turns package-row lists into change-line lists: each collect starts a new upstream collection
 * and hands every emission to an EntryListMapper wrapping the downstream collector.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PackageListFlow(private val upstream: Flow<List<PackageWithDetails>>) : Flow<List<ChangeLine>> {
    override suspend fun collect(collector: FlowCollector<List<ChangeLine>>) {
        upstream.collect(EntryListMapper(collector))
    }
}
