/*
 * Implements PackageStore on top of a local package table and a change log. Read methods pass the
 * caller's ids straight to PackageDao queries and return each stream wrapped in a matching flow
 * type. Write methods run inside withContext(NonCancellable). Each one applies the edit through
 * PackageDao first, then records a matching Change in ChangeLog under the caller's commandId.
 * Cancelling the caller does not split the pair, but an exception from the DAO call skips the log
 * entry.
 */
package com.dortano.offline.flow

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.PackageStore
import com.dortano.core.model.Change
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.offline.database.cache.dao.PackageDao
import com.dortano.offline.database.cache.model.PackageEntity
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class PackageRepository(
    private val packageDao: PackageDao,
    private val changes: ChangeLog,
) : PackageStore {

    /**
     * Each watch method only delegates to the DAO and wraps its result; nothing is filtered or
     * transformed here.
     */
    override fun watchPackage(packageId: UUID) = PackageFlow(packageDao.watchPackage(packageId))

    override fun watchPackageById(packageId: UUID) = PackageByIdFlow(packageDao.watchPackageById(packageId))

    override fun watchPackages(parentId: UUID) = PackagesFlow(packageDao.watchPackages(parentId))

    override fun watchPackageChanges(packageId: UUID) = ChangesFlow(packageDao.watchPackageChanges(packageId))

    override fun watchPackageStatuses(parentId: UUID) = StatusesFlow(packageDao.watchPackageStatuses(parentId))

    override fun watchPackageSummaries(parentId: UUID) = SummariesFlow(packageDao.watchPackageSummaries(parentId))

    /**
     * Null status, commodityId or bolId values are forwarded unchanged, so how a null filter
     * behaves is decided by the DAO query.
     */
    override fun listPackagesByStatus(parentId: UUID, status: PackageStatus?, commodityId: UUID?, bolId: UUID?) =
        PackageListFlow(packageDao.listPackagesByStatus(parentId, status, commodityId, bolId))

    /**
     * The new row fills in only the ids and the creation time; commodity, weights and deletion
     * fields start null, and cursor starts at 0. The generated packageId is returned so later
     * setter calls can target the same row.
     */
    override suspend fun createPackage(siteId: UUID, commandId: UUID, loadId: UUID): PackageId = withContext(NonCancellable) {
        // The clock is read once, and the value is used for both the row's createdAt and the
        // logged change, so the two agree.
        val now = Clock.System.now()
        val packageId = PackageId()

        packageDao.insertPackage(
            PackageEntity(
                packageId = packageId,
                siteId = siteId,
                loadId = loadId,
                commodityId = null,
                gross = null,
                tare = null,
                weightedAt = null,
                createdAt = now,
                createCommandId = commandId,
                deleteCommandId = null,
                deleteTime = null,
                cursor = 0
            )
        )

        // createdBy is left null; the commandId passed alongside ties this change to the request
        // that produced it.
        changes.record(
            Change.CreatePackage(
                packageId = packageId,
                loadId = loadId,
                createdAt = now,
                createdBy = null,
            ), commandId
        )

        packageId
    }

    /**
     * Every setter follows the same two steps: write the column, then log the new value, including
     * null to clear it.
     */
    override suspend fun setPackageCommodity(commandId: UUID, packageId: UUID, commodityId: UUID?) = withContext(NonCancellable) {
        packageDao.setPackageCommodity(packageId, commodityId)

        changes.record(
            Change.SetPackageCommodity(
                packageId = packageId,
                commodityId = commodityId,
                setBy = null,
            ), commandId
        )
    }

    /**
     * Gross is logged with time = null, and no clock is read here, unlike in create and delete.
     */
    override suspend fun setPackageGross(commandId: UUID, packageId: UUID, gross: BigDecimal?) = withContext(NonCancellable) {
        packageDao.setPackageGross(packageId, gross)

        changes.record(
            Change.SetPackageGross(
                packageId = packageId,
                gross = gross,
                time = null,
            ), commandId
        )
    }

    override suspend fun setPackageTare(commandId: UUID, packageId: UUID, tare: BigDecimal?) = withContext(NonCancellable) {
        packageDao.setPackageTare(packageId, tare)

        changes.record(
            Change.SetPackageTare(
                packageId = packageId,
                tare = tare,
                time = null,
            ), commandId
        )
    }

    /**
     * notes is a non-null String, so this setter cannot clear notes with null; an empty string is
     * passed through as given.
     */
    override suspend fun setPackageNotes(commandId: UUID, packageId: UUID, notes: String) = withContext(NonCancellable) {
        packageDao.setPackageNotes(packageId, notes)

        changes.record(
            Change.SetPackageNotes(
                packageId = packageId,
                notes = notes,
                setBy = null,
            ), commandId
        )
    }

    override suspend fun setPackageBol(commandId: UUID, packageId: UUID, bolId: UUID?) = withContext(NonCancellable) {
        packageDao.setPackageBol(packageId, bolId)

        changes.record(
            Change.SetPackageBol(
                packageId = packageId,
                bolId = bolId,
                setBy = null,
            ), commandId
        )
    }

    /**
     * The DAO call receives only the id; the timestamp read below goes into the logged change, not
     * into this call.
     */
    override suspend fun deletePackage(commandId: UUID, packageId: UUID) = withContext(NonCancellable) {
        val now = Clock.System.now()

        packageDao.deletePackage(packageId)

        changes.record(
            Change.DeletePackage(
                packageId = packageId,
                deletedAt = now,
                deletedBy = null,
            ), commandId
        )
    }
}
