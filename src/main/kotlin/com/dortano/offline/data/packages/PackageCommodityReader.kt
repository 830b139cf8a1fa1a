package com.dortano.offline.data.packages

import com.dortano.core.data.CommodityReader
import com.dortano.core.data.PackageCommodity
import com.dortano.core.model.PackageId
import com.dortano.offline.database.cache.dao.CacheBucketDao
import kotlinx.coroutines.flow.first

/** Reads a cached package's commodity: null when the package or its commodity is not cached. */
class PackageCommodityReader(private val dao: CacheBucketDao) : CommodityReader {
    /**
     * Takes the current value of the observed row once and stops observing. `uuid!!` throws on a
     * key without a uuid.
     */
    override suspend fun readCommodity(packageId: PackageId): PackageCommodity? =
        dao.observeById(packageId.uuid!!).first()?.commodity?.let { PackageCommodity(it.unitOfMeasure) }
}
