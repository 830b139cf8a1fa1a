/*
 * Serves package data for offline use. Reads turn the cache DAO's flows of PackageEntity rows into
 * flows of domain Package and Weight values. Every write updates the local row first and then
 * passes a matching Change to the ChangeRecorder under the acting user's id. Both steps run inside
 * a NonCancellable context, so a cancelled caller cannot stop the pair halfway. The gross and tare
 * setters check their value before entering that context, so a rejected weight neither touches the
 * row nor records a change. Creation reads the parent's commodity through the CommodityReader to
 * choose the unit of measure.
 */
package com.dortano.offline.data.packages

import com.dortano.core.common.value.Weight
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.CommodityReader
import com.dortano.core.data.PackageSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.Package
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.UserId
import com.dortano.core.model.numeric.isValid
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.dao.CacheBucketDao
import com.dortano.offline.database.cache.model.PackageEntity
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Offline-first implementation of [PackageSource].
 *
 * All writes run in [NonCancellable] and record a [com.dortano.core.model.Change]
 * after the local update.
 */
@Inject
class PackageRepository(
    private val dao: CacheBucketDao,
    private val reader: CommodityReader,
    private val changes: ChangeRecorder,
) : PackageSource {
    // -------------------------------------------------------------------------
    // Reads — from local DB only
    // -------------------------------------------------------------------------

    override fun observePackage(packageId: Uuid): Flow<Package?> =
        dao
            .observeById(packageId)
            .map { entity ->
                entity?.let { mapToPackage(it) }
            }

    /**
     * Each emission of the DAO flow is mapped row by row with mapToPackage, so an empty result
     * stays an empty list.
     */
    override fun observePackageList(organizationId: Uuid): Flow<List<Package>> =
        dao
            .observePackageList(organizationId)
            .map { rows -> rows.map(::mapToPackage) }

    override fun observeChildPackages(packageId: Uuid): Flow<List<Package>> =
        dao
            .observeChildPackages(packageId)
            .map { rows -> rows.map(::mapToPackage) }

    /**
     * A null gross from the DAO stays null; any other value is rewrapped as a Weight built from
     * its value, once per emission of the DAO flow.
     */
    override fun observeGrossWeight(packageId: Uuid): Flow<Weight?> =
        dao
            .observeGrossWeight(packageId)
            .map { gross ->
                gross?.let { Weight(it.value) }
            }

    /**
     * Same mapping as the gross flow: null stays null, and a stored tare becomes a Weight built
     * from its value.
     */
    override fun observeTareWeight(packageId: Uuid): Flow<Weight?> =
        dao
            .observeTareWeight(packageId)
            .map { tare ->
                tare?.let { Weight(it.value) }
            }

    /**
     * The paymentId is passed unchanged to the DAO query, and the returned rows are mapped to
     * Package one by one.
     */
    override fun observeLinkedPackages(paymentId: Uuid): Flow<List<Package>> =
        dao
            .observeUnreconciledByCommodityId(paymentId)
            .map { rows -> rows.map(::mapToPackage) }

    /**
     * All four filters go to the DAO query unchanged; commodityId and parentId may be null, and
     * the query decides how null is treated.
     */
    override fun observePackagesByStatus(
        ownerId: Uuid,
        statuses: Set<PackageStatus>,
        commodityId: Uuid?,
        parentId: Uuid?,
    ): Flow<List<Package>> =
        dao
            .observePackagesByStatus(ownerId, statuses, commodityId, parentId)
            .map { rows -> rows.map(::mapToPackage) }

    // -------------------------------------------------------------------------
    // Writes — local-only, non-cancellable
    // -------------------------------------------------------------------------

    /**
     * Creates a draft package and records [Change.CreatePackage].
     *
     * When [parentId] is non-null and the parent's commodity carries a unit, the new
     * package takes that unit; otherwise [defaultQuantity] is used.
     */
    override suspend fun createPackage(
        organizationId: Uuid,
        actorId: Uuid,
        parentId: PackageId?,
        defaultQuantity: UnitOfMeasure,
    ): PackageId =
        withContext(NonCancellable) {
            // One timestamp is taken so that the row's createdAt and the recorded change's
            // createdAt are identical.
            val now = Clock.System.now()
            // A fresh id is generated here and returned at the end, so the caller gets the id that
            // both the row and the change use.
            val packageId = PackageId()
            // Without a parent no commodity lookup happens, and the default unit is used directly.
            val parentCommodity = parentId?.let { reader.readCommodity(it) }
            val quantity = parentCommodity?.quantity ?: defaultQuantity
            // New packages always start as DRAFT here; setPackageStatus changes it afterwards.
            val defaultStatus = PackageStatus.DRAFT

            // The row is inserted with every optional field null; commodity, weights, notes, type
            // and shipment are filled in later by the setter methods.
            dao.insert(
                PackageEntity(
                    id = packageId,
                    accountId = AccountId(organizationId),
                    unitOfMeasure = quantity,
                    commodityId = null,
                    gross = null,
                    tare = null,
                    notes = null,
                    createdAt = now,
                    createdBy = UserId(actorId),
                    packageType = null,
                    reconciliationId = null,
                    shipmentId = null,
                    status = defaultStatus,
                    parentId = parentId,
                ),
            )

            // The change is recorded only after the insert returns, so if the insert throws, no
            // CreatePackage change is recorded.
            changes.record(
                change =
                    Change.CreatePackage(
                        packageId = packageId,
                        parentId = parentId,
                        createdAt = now,
                        unitOfMeasure = quantity,
                        createdBy = actorId,
                    ),
                accountId = actorId,
            )

            packageId
        }

    override suspend fun setPackageCommodity(
        actorId: Uuid,
        packageId: PackageId,
        commodityId: Uuid?,
    ) {
        withContext(NonCancellable) {
            // packageId.uuid is forced non-null, so a null uuid throws before the DAO is touched
            // or any change is recorded. A null commodityId is written as given.
            dao.updateCommodityId(packageId.uuid!!, commodityId)
            // The recorded change carries the same package id and commodity value that were just
            // written locally.
            changes.record(
                change = Change.SetPackageCommodity(packageId = packageId, commodityId = commodityId),
                accountId = actorId,
            )
        }
    }

    /**
     * Validation runs outside the NonCancellable block, so an out-of-range value throws
     * IllegalArgumentException before any write or record.
     */
    override suspend fun setPackageGross(
        actorId: Uuid,
        packageId: PackageId,
        gross: Weight?,
    ) {
        // Reject values outside the `numeric(15, 4)` range before writing.
        if (!gross.isValid()) {
            throw IllegalArgumentException(
                "gross weight out of range for numeric(15,4): $gross",
            )
        }
        // Inside NonCancellable the update and the record both run even if the caller is cancelled
        // meanwhile, so the local write is not left without its recorded Change.
        withContext(NonCancellable) {
            dao.updateGross(packageId.uuid!!, gross)
            changes.record(
                change = Change.SetPackageGross(packageId = packageId, gross = gross),
                accountId = actorId,
            )
        }
    }

    override suspend fun setPackageTare(
        actorId: Uuid,
        packageId: PackageId,
        tare: Weight?,
    ) {
        // Same check as for gross: an out-of-range tare throws here, and nothing is written or
        // recorded.
        if (!tare.isValid()) {
            throw IllegalArgumentException(
                "tare weight out of range for numeric(15,4): $tare",
            )
        }
        withContext(NonCancellable) {
            // A null tare reaches the DAO only if isValid accepted it above.
            dao.updateTare(packageId.uuid!!, tare)
            changes.record(
                change = Change.SetPackageTare(packageId = packageId, tare = tare),
                accountId = actorId,
            )
        }
    }

    override suspend fun setPackageNotes(
        actorId: Uuid,
        packageId: PackageId,
        notes: String?,
    ) {
        withContext(NonCancellable) {
            // Notes are stored as given; null is passed through to both the DAO and the recorded
            // change.
            dao.updateNotes(packageId.uuid!!, notes)
            changes.record(
                change = Change.SetPackageNotes(packageId = packageId, notes = notes),
                accountId = actorId,
            )
        }
    }

    override suspend fun setPackageStatus(
        actorId: Uuid,
        packageId: PackageId,
        status: PackageStatus,
    ) {
        withContext(NonCancellable) {
            // No check of the current status happens here, so any value, including the one already
            // set, is written and recorded.
            dao.updateStatus(packageId.uuid!!, status)
            changes.record(
                change = Change.SetPackageStatus(packageId = packageId, status = status),
                accountId = actorId,
            )
        }
    }

    override suspend fun setPackageType(
        actorId: Uuid,
        packageId: PackageId,
        type: PackageType,
    ) {
        withContext(NonCancellable) {
            // The type is written and recorded as given, with the same update-then-record order as
            // the other setters.
            dao.updatePackageType(packageId.uuid!!, type)
            changes.record(
                change = Change.SetPackageType(packageId = packageId, type = type),
                accountId = actorId,
            )
        }
    }

    override suspend fun setPackageBol(
        actorId: Uuid,
        packageId: PackageId,
        billOfLadingId: Uuid?,
    ) {
        withContext(NonCancellable) {
            // The bill of lading id is written through updateShipmentId, while the recorded change
            // keeps it under billOfLadingId.
            dao.updateShipmentId(packageId.uuid!!, billOfLadingId)
            changes.record(
                change = Change.SetPackageBol(packageId = packageId, billOfLadingId = billOfLadingId),
                accountId = actorId,
            )
        }
    }

    override suspend fun deletePackage(
        actorId: Uuid,
        packageId: PackageId,
    ) {
        withContext(NonCancellable) {
            // The timestamp is taken before the delete, so the recorded deletedAt marks when
            // removal began.
            val now = Clock.System.now()
            // The row is removed locally first and the DeletePackage change is recorded
            // afterwards, so a delete that throws records nothing.
            dao.deleteById(packageId.uuid!!)
            changes.record(
                change =
                    Change.DeletePackage(
                        packageId = packageId,
                        deletedAt = now,
                    ),
                accountId = actorId,
            )
        }
    }
}
