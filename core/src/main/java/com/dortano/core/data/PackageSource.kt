package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.model.Package
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Packages: reads of the cached packages, and local edits that are each queued as a change. The
 * DAO behind it reads a commodity's packages by commodity id ([observeChildPackages], and the
 * unreconciled ones in [observeLinkedPackages]), a commodity's unreconciled net weight
 * ([observeGrossWeight]) and unshipped net weight ([observeTareWeight]), the account's unshipped
 * packages ([observePackageList]) and a filtered list ([observePackagesByStatus]: category and
 * commodity filters, a null one dropped). Gross, tare and notes are set, never cleared (the DAO
 * writes no null there). [actorId] names the queue the changes go into.
 */
interface PackageSource {
    fun observePackage(packageId: Uuid): Flow<Package?>

    fun observePackageList(accountId: Uuid): Flow<List<Package>>

    fun observeChildPackages(commodityId: Uuid): Flow<List<Package>>

    fun observeGrossWeight(commodityId: Uuid): Flow<Weight?>

    fun observeTareWeight(commodityId: Uuid): Flow<Weight?>

    fun observeLinkedPackages(commodityId: Uuid): Flow<List<Package>>

    fun observePackagesByStatus(
        accountId: Uuid,
        statuses: Set<PackageStatus>,
        categoryId: Uuid?,
        commodityId: Uuid?,
    ): Flow<List<Package>>

    suspend fun createPackage(
        organizationId: Uuid,
        actorId: Uuid,
        parentId: PackageId?,
        defaultQuantity: UnitOfMeasure,
    ): PackageId

    suspend fun setPackageCommodity(actorId: Uuid, packageId: PackageId, commodityId: Uuid?)

    suspend fun setPackageGross(actorId: Uuid, packageId: PackageId, gross: Weight)

    suspend fun setPackageTare(actorId: Uuid, packageId: PackageId, tare: Weight)

    suspend fun setPackageNotes(actorId: Uuid, packageId: PackageId, notes: String)

    suspend fun setPackageStatus(actorId: Uuid, packageId: PackageId, status: PackageStatus)

    suspend fun setPackageType(actorId: Uuid, packageId: PackageId, type: PackageType)

    suspend fun setPackageBol(actorId: Uuid, packageId: PackageId, billOfLadingId: Uuid?)

    suspend fun deletePackage(actorId: Uuid, packageId: PackageId)
}
