/*
 * Pairs package entities to update with the ids of deleted packages.
 */
package com.dortano.offline.data.packages

import com.dortano.core.model.PackageId
import com.dortano.offline.database.cache.model.PackageEntity

internal data class PackageResult(
        val updated: List<PackageEntity>,
        val deleted: List<PackageId>,
)
