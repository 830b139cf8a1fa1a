package com.dortano.offline.database.cache.dao

import com.dortano.core.common.value.Weight
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

/**
 * DAO for packages.
 */
public interface CacheBucketDao {

    public suspend fun savePackages(packages: List<PackageEntity>)

    public suspend fun savePackage(pkg: PackageEntity)

    public suspend fun deletePackage(id: Uuid)

    public suspend fun deletePackages(ids: List<PackageId>)

    public suspend fun updatePackageLocation(id: Uuid, locationId: Uuid)

    /**
     * A null weight clears the stored net weight; updatePackageGrossWeight takes null the same
     * way.
     */
    public suspend fun updatePackageNetWeight(id: Uuid, weight: Weight?)

    public suspend fun updatePackageGrossWeight(id: Uuid, weight: Weight?)

    public suspend fun updatePackageDescription(id: Uuid, description: String?)

    public suspend fun updatePackageStatus(id: Uuid, status: PackageStatus)

    public suspend fun updatePackageOwner(id: Uuid, ownerId: Uuid)

    public suspend fun updatePackageType(id: Uuid, type: PackageType)

    public fun observePackage(id: Uuid): Flow<PackageWithDetails?>

    public fun observePackagesAt(locationId: Uuid): Flow<List<PackageWithDetails>>

    public fun observeChildPackages(parentId: Uuid): Flow<List<PackageWithDetails>>

    /**
     * ownerId and accountId are nullable filters; statuses is a set of accepted statuses.
     */
    public fun observePackagesFiltered(bucketId: Uuid, statuses: Set<PackageStatus>, ownerId: Uuid?, accountId: Uuid?): Flow<List<PackageWithDetails>>

    /**
     * Emits null rather than zero when no weight can be computed for the id.
     */
    public fun observeTotalWeight(id: Uuid): Flow<Weight?>

    public fun observeGrossWeight(id: Uuid): Flow<Weight?>

    /**
     * Links every package in packageIds under parentId, whose children observeChildPackages then
     * reports.
     */
    public suspend fun attachPackages(parentId: Uuid, packageIds: List<PackageId>)

    public fun observePackageDetails(id: Uuid): Flow<List<PackageWithDetails>>
}
