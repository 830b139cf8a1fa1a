/*
 * Converts each emitted package record with toPackageItem and forwards the result downstream,
 * giving one emission for each input.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.ChangeLine
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.FlowCollector

class EntityMappingCollector(
    private val downstream: FlowCollector<ChangeLine?>
) : FlowCollector<PackageWithDetails?> {
    override suspend fun emit(value: PackageWithDetails?) {
        // A null record is emitted as null rather than skipped, so emissions stay one-to-one.
        val converted = value?.let { it.toPackageItem() }
        downstream.emit(converted)
    }
}
