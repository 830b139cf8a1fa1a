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
 * Packages: reads of the cached packages, and local edits that are each queued as a change. Reads
 * give a package's own gross and tare, a parent's children, the account's packages and a list
 * filtered by status with commodity and parent filters (a null one dropped).
 * [observeLinkedPackages] gives the unreconciled packages of the commodity whose id it is given:
 * nothing links a package to a payment (README, "Not joined"). A null gross, tare or notes clears
 * it. [actorId] names the queue the changes go into.
 */
interface PackageSource {
    fun observePackage(packageId: Uuid): Flow<Package?>

    fun observePackageList(organizationId: Uuid): Flow<List<Package>>

    fun observeChildPackages(packageId: Uuid): Flow<List<Package>>

    fun observeGrossWeight(packageId: Uuid): Flow<Weight?>

    fun observeTareWeight(packageId: Uuid): Flow<Weight?>

    fun observeLinkedPackages(paymentId: Uuid): Flow<List<Package>>

    fun observePackagesByStatus(
        ownerId: Uuid,
        statuses: Set<PackageStatus>,
        commodityId: Uuid?,
        parentId: Uuid?,
    ): Flow<List<Package>>

    /**
     * Returns the new package's id; parentId is null for a package made under no parent.
     */
    suspend fun createPackage(
        organizationId: Uuid,
        actorId: Uuid,
        parentId: PackageId?,
        defaultQuantity: UnitOfMeasure,
    ): PackageId

    /**
     * A null commodityId is queued as well, as a SetPackageCommodity with no commodity.
     */
    suspend fun setPackageCommodity(actorId: Uuid, packageId: PackageId, commodityId: Uuid?)

    suspend fun setPackageGross(actorId: Uuid, packageId: PackageId, gross: Weight?)

    suspend fun setPackageTare(actorId: Uuid, packageId: PackageId, tare: Weight?)

    suspend fun setPackageNotes(actorId: Uuid, packageId: PackageId, notes: String?)

    /**
     * Status cannot be null, unlike commodity, gross, tare, notes and bill of lading.
     */
    suspend fun setPackageStatus(actorId: Uuid, packageId: PackageId, status: PackageStatus)

    /**
     * The queued change stores the type under the key packageType, not type.
     */
    suspend fun setPackageType(actorId: Uuid, packageId: PackageId, type: PackageType)

    /**
     * billOfLadingId is a shipment's id, since shipments are bills of lading; it may be null.
     */
    suspend fun setPackageBol(actorId: Uuid, packageId: PackageId, billOfLadingId: Uuid?)

    /**
     * The queued DeletePackage carries a deletedAt time beside the id.
     */
    suspend fun deletePackage(actorId: Uuid, packageId: PackageId)
}
