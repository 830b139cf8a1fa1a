/*
 * Declares the package store as suspend writes and Flow-returning reads keyed by Uuid, so
 * collectors are told of later changes without polling. Reads emit PackageWithDetails, lists of
 * them, or nullable Weight values. Writes either set single fields of one package by its Uuid or
 * act on a batch of PackageId values.
 */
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

    public suspend fun insertAll(entities: List<PackageEntity>)

    public suspend fun insert(entity: PackageEntity)

    /**
     * The element type is nullable, so collectors must handle null as well as a package.
     */
    public fun observeById(packageId: Uuid): Flow<PackageWithDetails?>

    public fun observeByCommodityId(commodityId: Uuid): Flow<List<PackageWithDetails>>

    public fun observeUnreconciledByCommodityId(commodityId: Uuid): Flow<List<PackageWithDetails>>

    /**
     * A null category or commodity drops that filter.
     */
    public fun observeFiltered(
        accountId: Uuid,
        statuses: Set<PackageStatus>,
        categoryId: Uuid?,
        commodityId: Uuid?,
    ): Flow<List<PackageWithDetails>>

    /**
     * Emits a nullable Weight, so collectors must handle null; the unshipped, gross and tare
     * observers below share that type.
     */
    public fun observeUnreconciledNetWeight(commodityId: Uuid): Flow<Weight?>

    public fun observeUnshippedNetWeight(commodityId: Uuid): Flow<Weight?>

    public fun observeUnshippedByAccount(accountId: Uuid): Flow<List<PackageWithDetails>>

    public fun observeChildPackages(parentId: Uuid): Flow<List<PackageWithDetails>>

    public fun observeGrossWeight(id: Uuid): Flow<Weight?>

    public fun observeTareWeight(id: Uuid): Flow<Weight?>

    public fun observePackageList(accountId: Uuid): Flow<List<PackageWithDetails>>

    /**
     * A null commodity or parent drops that filter.
     */
    public fun observePackagesByStatus(
        accountId: Uuid,
        statuses: Set<PackageStatus>,
        commodityId: Uuid?,
        parentId: Uuid?,
    ): Flow<List<PackageWithDetails>>

    public suspend fun deleteById(packageId: Uuid)

    /**
     * Takes PackageId values, while deleteById takes a raw Uuid; callers pick by the form they
     * hold.
     */
    public suspend fun deleteByIds(packageIds: List<PackageId>)

    /**
     * The commodity may be null here, while updateStatus and updatePackageType below require a
     * value.
     */
    public suspend fun updateCommodityId(packageId: Uuid, commodityId: Uuid?)

    /**
     * A null weight clears the stored weight; updateTare and updateNotes take null the same way.
     */
    public suspend fun updateGross(packageId: Uuid, gross: Weight?)

    public suspend fun updateTare(packageId: Uuid, tare: Weight?)

    public suspend fun updateNotes(packageId: Uuid, notes: String?)

    public suspend fun updateStatus(packageId: Uuid, status: PackageStatus)

    public suspend fun updateShipmentId(packageId: Uuid, shipmentId: Uuid?)

    public suspend fun updatePackageType(packageId: Uuid, type: PackageType)

    /**
     * Unlike the other updates, the nullable reconciliation id comes first, followed by the
     * packages it is set on.
     */
    public suspend fun updateReconciliationId(reconciliationId: Uuid?, packageIds: List<PackageId>)

    /**
     * Links every package in packageIds under parentId, whose children observeChildPackages then
     * reports.
     */
    public suspend fun attachPackages(parentId: Uuid, packageIds: List<PackageId>)
}
