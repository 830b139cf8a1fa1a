/*
 * Drains a locally stored queue of pending changes to the backend, one change at a time, and
 * reports progress for each upload lane through SyncStateRepository. watchChanges takes the next
 * change from ChangeDao, waits for connectivity and calls applyChange. applyChange sends the
 * change to the matching network service and reduces the ApiResult to a yes or no; the row is
 * deleted only after a yes. A refused change stays in the table with its error recorded, and the
 * loop waits in holdRefused until that error is cleared or the row is removed. The ChangeLog
 * methods insert rows, delete them by id, and expose the queue, its head status and its errors as
 * flows.
 */
package com.dortano.offline.sync

import co.touchlab.kermit.Logger
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.NetworkStatusProvider
import com.dortano.core.data.PictureUploader
import com.dortano.core.model.ApiResult
import com.dortano.core.model.Change
import com.dortano.core.model.ChangeDeserializationException
import com.dortano.core.model.ChangeError
import com.dortano.core.model.ChangeErrors
import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.ChangeStatus
import com.dortano.core.model.FileKey
import com.dortano.core.model.NetworkStatus
import com.dortano.core.model.ChangeState
import com.dortano.core.network.model.AccountUpdateDTO
import com.dortano.core.network.supabase.AccountService
import com.dortano.core.network.supabase.BillOfLadingService
import com.dortano.core.network.supabase.BusinessClientService
import com.dortano.core.network.supabase.CategoryService
import com.dortano.core.network.supabase.CommodityService
import com.dortano.core.network.supabase.CustomerService
import com.dortano.core.network.supabase.ItemService
import com.dortano.core.network.supabase.PackageService
import com.dortano.core.network.supabase.PaymentService
import com.dortano.core.network.supabase.PriceApi
import com.dortano.core.network.supabase.PriceListService
import com.dortano.core.network.supabase.SupabaseAuthClient
import com.dortano.core.network.supabase.TicketAuditService
import com.dortano.core.network.supabase.TillMovementService
import com.dortano.core.network.supabase.QuickWordApi
import com.dortano.core.network.supabase.ReconciliationService
import com.dortano.core.network.supabase.TicketService
import com.dortano.core.network.supabase.UserService
import com.dortano.core.network.supabase.VehicleService
import com.dortano.core.storage.FileStorage
import com.dortano.offline.data.SyncStateRepository
import com.dortano.offline.data.UploadLane
import com.dortano.offline.data.change.ChangeListFlow
import com.dortano.offline.data.change.ClearErroredJob
import com.dortano.offline.data.change.HourlyRetryJob
import com.dortano.offline.data.change.IsActiveReference
import com.dortano.offline.data.change.SyncOutcome
import com.dortano.offline.data.change.checkAccountStatus
import com.dortano.offline.database.persistent.dao.ChangeDao
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlin.math.min
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The injected scope hosts only the shared network-status flow. The upload loop runs in the
 * coroutine that calls watchChanges, so cancelling that caller stops the loop and its hourly child
 * job.
 */
@Suppress("LongParameterList")
class SupabaseChangeRepository(
    private val networkStatus: NetworkStatusProvider,
    private val localDao: ChangeDao,
    private val accountService: AccountService,
    private val billOfLadingService: BillOfLadingService,
    private val businessClientService: BusinessClientService,
    private val categoryService: CategoryService,
    private val commodityService: CommodityService,
    private val customerService: CustomerService,
    private val ticketService: TicketService,
    private val itemService: ItemService,
    private val packageService: PackageService,
    private val paymentService: PaymentService,
    private val pictureUploader: PictureUploader,
    private val priceService: PriceApi,
    private val priceListService: PriceListService,
    private val quickWordService: QuickWordApi,
    private val reconciliationService: ReconciliationService,
    private val userService: UserService,
    private val vehicleService: VehicleService,
    private val fileStorage: FileStorage,
    private val tillMovementService: TillMovementService,
    private val ticketAuditService: TicketAuditService,
    private val authClient: SupabaseAuthClient,
    private val syncStateRepository: SyncStateRepository,
    private val scope: CoroutineScope,
) : ChangeLog {
    /**
     * Internal rather than private, so other code in this module can log through this instance
     * under the same tag.
     */
    internal val logger = Logger.withTag("SupabaseChangeRepository")

    /**
     * Returns the same DAO instance the repository reads and writes, so a holder of the repository
     * works on the same change rows.
     */
    internal fun changeDao(): ChangeDao = localDao

    companion object {
        /** How often changes held back by a refusal are tried again. */
        val retryInterval = 1.hours
    }

    /**
     * Never returns normally. The loop ends only when the caller is cancelled or when an exception
     * that is not a RuntimeException escapes. Either way the coroutineScope also cancels the
     * hourly job launched below. Each pass handles exactly one change: it reads the change, sends
     * it until it is accepted, then deletes it.
     */
    suspend fun watchChanges(ownerId: Uuid, deviceId: Uuid): Unit = coroutineScope {
        // The suspending stateIn waits for the provider's first value and then keeps the latest
        // status. Each later first { CONNECTED } check therefore returns at once when the device
        // is already online. Collection runs in the injected scope, not in this function's scope.
        val connected = networkStatus.observe().stateIn(scope)
        // Changes held back by a refusal in an earlier run are tried again now, then every hour.
        ClearErroredJob(this@SupabaseChangeRepository, ownerId).invoke(this)
        // Launched as a child of this coroutineScope, so it runs alongside the endless loop below
        // and is cancelled with it.
        launch { HourlyRetryJob(this@SupabaseChangeRepository, ownerId).invoke(this) }
        logger.i { "Waiting for changes" }
        while (true) {
            try {
                logger.d { "Waiting for change" }
                // Always marks the Changes lane idle at the top of a pass, even when the previous
                // change went through the Pictures lane; that lane is reset to idle after a
                // successful delete.
                syncStateRepository.setLaneState(UploadLane.Changes, ChangeState.Idle)
                // Suspends until the DAO emits a non-null change. The row stays in the table while
                // it is being sent, so a crash or cancellation before the delete leaves it to be
                // read again on the next run.
                val change =
                    localDao.observe(ownerId).filterNotNull().first()
                logger.d { "Got change: $change" }
                val lane = change.lane
                // The lane moves to Waiting before the network check, so the UI shows a queued
                // change even while the device is offline.
                syncStateRepository.setLaneState(lane, ChangeState.Waiting)
                connected.first { it == NetworkStatus.CONNECTED }
                syncStateRepository.setLaneState(lane, ChangeState.Active)
                // Counts failed attempts for this change only; it is reset for each new change.
                var retries = 0

                // Retry with a growing back-off (capped at a minute) until the change is accepted
                while (!applyChange(ownerId, change)) {
                    // The error shown is the lastError stored for the current head of the queue,
                    // read fresh after applyChange may have recorded one. retries + 1 makes the
                    // first failure show as attempt 1.
                    syncStateRepository.setLaneState(lane, ChangeState.Pending(retries + 1, localDao.status(ownerId).first()?.lastError))
                    // Logs only from the fifth failed attempt on. At that point retries is 4,
                    // before the increment.
                    if (retries > 3) {
                        logger.e { "Retries are continuously failing: $retries: $change" }
                    }
                    retries++
                    delay(min(retries * 5, 60).seconds)
                    // After the pause, waits again for connectivity, so an offline device does not
                    // use up attempts.
                    connected.first { it == NetworkStatus.CONNECTED }
                }

                // Reached only after applyChange returns true. True also covers the case where
                // holdRefused found the row gone from the head of the status.
                localDao.delete(change)
                syncStateRepository.setLaneState(lane, ChangeState.Idle)
            } catch (e: CancellationException) {
                throw e
            } catch (e: RuntimeException) {
                logger.e(e) { "Error monitoring changes" }
                delay(1000)
            }
        }
    }

    /**
     * Returns true when the change may be deleted, and false when watchChanges should back off and
     * send it again. It may also suspend for a long time in holdRefused while a refused change
     * waits for its error to be cleared.
     */
    private suspend fun applyChange(ownerId: Uuid, change: ChangeEntity): Boolean {
        val changeOut = change.change
        // Each branch maps one Change subtype to one service call that yields an ApiResult. The
        // create calls pass ownerId explicitly. Each !! on a uuid throws a NullPointerException
        // when the id is absent; watchChanges catches that as a RuntimeException.
        val result = when (changeOut) {
            is Change.UpdateAccount ->
                accountService.updateAccount(
                    AccountUpdateDTO(
                        changeOut.id,
                        changeOut.address.address1,
                        changeOut.address.address2,
                        changeOut.address.town,
                        changeOut.address.region,
                        changeOut.address.postcode,
                        changeOut.address.country,
                        changeOut.name,
                        changeOut.phoneNumber,
                        changeOut.email,
                        changeOut.roundingInterval,
                        changeOut.signatureMessage,
                        changeOut.leadsUsername,
                        changeOut.leadsPassword,
                        changeOut.leadsStoreId,
                        changeOut.leadsAutoSubmit,
                    ),
                )

            is Change.SaveShipment -> billOfLadingService.save(changeOut.save)

            is Change.SaveBuyer -> businessClientService.save(changeOut.save)

            is Change.SaveCarrier -> businessClientService.save(changeOut.carrier)

            is Change.SaveCategory -> categoryService.save(changeOut.category)

            is Change.DeleteCategory -> categoryService.delete(changeOut.id, changeOut.time)

            is Change.SaveCommodity -> commodityService.save(changeOut.commodity)

            is Change.DeleteCommodity -> commodityService.delete(changeOut.id, changeOut.time)

            is Change.SaveCustomer -> customerService.save(changeOut.customer)

            is Change.DeleteCustomer -> customerService.delete(changeOut.id, changeOut.time)

            is Change.UpdateCustomerPriceList -> customerService.setPriceList(changeOut.customerId, changeOut.priceListId)

            is Change.CreateTicket ->
                ticketService.create(
                    owner = ownerId,
                    ticketId = changeOut.ticketId.uuid!!,
                    createdAt = changeOut.createdAt,
                    locationId = changeOut.operationId,
                    currency = changeOut.currency,
                    tentativeSerialNumber = changeOut.tentativeSerialNumber,
                    deviceId = changeOut.transactionId,
                )

            is Change.UpdateTicketStatus ->
                ticketService.updateStatus(
                    ticketId = changeOut.ticketId,
                    status = changeOut.status,
                )

            is Change.SetTicketDriver ->
                ticketService.setCustomer(
                    ticketId = changeOut.ticketId,
                    customerId = changeOut.userId,
                )

            is Change.SetTicketVehicle ->
                ticketService.setVehicle(
                    ticketId = changeOut.ticketId,
                    vehicleId = changeOut.vehicleId,
                )

            is Change.SetTicketVendor ->
                ticketService.setBusinessClient(
                    ticketId = changeOut.ticketId,
                    businessClientId = changeOut.vendorId,
                )

            is Change.SetTicketPriceList -> ticketService.setPriceList(changeOut.ticketId, changeOut.priceListId)

            is Change.SetTicketDescription ->
                ticketService.setDescription(
                    ticketId = changeOut.ticketId,
                    description = changeOut.description,
                )

            is Change.ReplaceCustomerOnTickets ->
                ticketService.replaceCustomer(
                    oldCustomerId = changeOut.from,
                    newCustomerId = changeOut.to,
                )

            is Change.CreateItem ->
                itemService.create(
                    owner = ownerId,
                    itemId = changeOut.itemId.uuid!!,
                    ticketId = changeOut.ticketId,
                    commodityId = changeOut.commodityId,
                    unit = changeOut.pricingUnit,
                    createdAt = changeOut.createdAt,
                )

            is Change.CreateItemRoundingAdjustment ->
                itemService.createRoundingAdjustment(
                    ownerId, changeOut.itemId.uuid!!, changeOut.ticketId, changeOut.amountCents, changeOut.createdAt,
                )

            is Change.SetItemCommodity ->
                itemService.setCommodity(
                    itemId = changeOut.itemId,
                    commodityId = changeOut.commodityId,
                )

            is Change.SetItemUnit -> itemService.setUnit(changeOut.itemId, changeOut.pricingUnit)

            is Change.SetItemGross ->
                itemService.setGross(
                    itemId = changeOut.itemId,
                    gross = changeOut.grossWeight,
                )

            is Change.SetItemTare ->
                itemService.setTare(
                    itemId = changeOut.itemId,
                    tare = changeOut.tareWeight,
                )

            is Change.SetItemPrice ->
                itemService.setPrice(
                    itemId = changeOut.itemId,
                    price = changeOut.price,
                    isManualPrice = changeOut.priorityPricing,
                )

            is Change.SetItemContamination ->
                itemService.setContamination(
                    itemId = changeOut.itemId,
                    contamination = changeOut.contamination,
                )

            is Change.SetItemDeduction ->
                itemService.setDeduction(
                    itemId = changeOut.itemId,
                    deduction = changeOut.deductionWeight,
                )

            is Change.SetItemTicket ->
                itemService.setTicket(
                    itemId = changeOut.itemId,
                    ticketId = changeOut.ticketId,
                )

            is Change.SetItemNotes ->
                itemService.setNotes(
                    itemId = changeOut.itemId,
                    notes = changeOut.notes,
                )

            is Change.DeleteItem ->
                itemService.delete(
                    itemId = changeOut.itemId,
                    time = changeOut.deletedAt,
                )

            is Change.CreatePackage ->
                packageService.create(
                    owner = ownerId,
                    packageId = changeOut.packageId.uuid!!,
                    parentId = changeOut.parentId?.uuid,
                    createdAt = changeOut.createdAt,
                    unitOfMeasure = changeOut.unitOfMeasure,
                    createdBy = changeOut.createdBy,
                )

            is Change.SetPackageGross ->
                packageService.setGross(
                    packageId = changeOut.packageId.uuid!!,
                    gross = changeOut.gross,
                )

            is Change.SetPackageTare ->
                packageService.setTare(
                    packageId = changeOut.packageId.uuid!!,
                    tare = changeOut.tare,
                )

            is Change.SetPackageNotes ->
                packageService.setNotes(
                    packageId = changeOut.packageId.uuid!!,
                    notes = changeOut.notes,
                )

            is Change.SetPackageCommodity ->
                packageService.setCommodity(
                    packageId = changeOut.packageId.uuid!!,
                    commodityId = changeOut.commodityId,
                )

            is Change.SetPackageStatus -> packageService.setStatus(changeOut.packageId.uuid!!, changeOut.status)

            is Change.SetPackageType -> packageService.setType(changeOut.packageId.uuid!!, changeOut.type)

            is Change.SetPackageBol ->
                packageService.setBol(
                    packageId = changeOut.packageId.uuid!!,
                    bolId = changeOut.billOfLadingId,
                )

            is Change.DeletePackage ->
                packageService.delete(
                    packageId = changeOut.packageId.uuid!!,
                    time = changeOut.deletedAt,
                )

            is Change.CreatePayment ->
                paymentService.create(
                    owner = ownerId,
                    paymentId = changeOut.id.uuid!!,
                    ticketId = changeOut.ticketId,
                    amount = changeOut.amount,
                    paymentMethod = changeOut.paymentMethod,
                    referenceNumber = changeOut.referenceNumber,
                    createdAt = changeOut.createdAt,
                    createdBy = changeOut.createdBy,
                )

            is Change.UploadPicture -> {
                // The second FileKey argument is passed as true unchanged; its meaning is set by
                // FileKey.
                val key = FileKey(changeOut.filePath, true)
                if (!fileStorage.exists(key)) {
                    logger.e { "Trying to upload non-existent file: $key" }
                    // Reports success without uploading, so this change takes the Sent path and
                    // watchChanges deletes it from the queue.
                    ApiResult.Success(Unit)
                } else {
                    // Whatever ApiResult the uploader returns goes through the same account check
                    // and outcome handling as every other change.
                    pictureUploader.upload(
                        owner = ownerId,
                        entityId = changeOut.entityId,
                        entityPath = changeOut.entityPath,
                        pathSegment = changeOut.label,
                        filePath = key,
                    )
                }
            }

            is Change.SavePrice ->
                priceService.save(
                    owner = ownerId,
                    commodityId = changeOut.commodityId,
                    priceListId = changeOut.priceListId,
                    price = changeOut.price,
                )

            is Change.SavePriceList ->
                priceListService.save(
                    owner = ownerId,
                    priceListId = changeOut.priceListId,
                    name = changeOut.name,
                )

            is Change.SaveQuickWords -> quickWordService.save(changeOut.words)
            is Change.DeleteQuickWord -> quickWordService.delete(changeOut.id)

            is Change.CreateReconciliation ->
                reconciliationService.create(
                    owner = ownerId,
                    reconciliationId = changeOut.id.uuid!!,
                    commodityId = changeOut.commodityId.uuid!!,
                    amount = changeOut.amount,
                    adjustment = changeOut.adjustment,
                    notes = changeOut.notes,
                    createdAt = changeOut.createdAt,
                    items = changeOut.items.map { it.uuid!! },
                    packages = changeOut.packages.map { it.uuid!! },
                    createdBy = changeOut.createdBy?.uuid,
                )

            is Change.RecordTillMovement ->
                tillMovementService.record(
                    ownerId, changeOut.movementId.uuid!!, changeOut.sessionId.uuid!!, changeOut.cashierId, changeOut.type,
                    changeOut.amountMinor, changeOut.referenceId, changeOut.note, changeOut.createdAt,
                )

            is Change.CreateTicketAuditEvent ->
                ticketAuditService.create(
                    changeOut.id.uuid!!, changeOut.accountId.uuid!!, changeOut.ticketId.uuid!!, changeOut.reason,
                    changeOut.note, changeOut.createdAt, changeOut.createdBy.uuid!!,
                )

            is Change.ResolveTicketAuditEvent ->
                ticketAuditService.resolve(changeOut.id, changeOut.resolvedBy, changeOut.resolvedAt)

            is Change.UpdateUser ->
                userService.update(
                    userId = changeOut.id.uuid!!,
                    name = changeOut.name,
                    email = changeOut.email,
                    weighmasterLicense = changeOut.weighmasterLicense,
                    addRoles = changeOut.addRoles,
                    removeRoles = changeOut.removeRoles,
                )

            is Change.SaveVehicle -> vehicleService.save(changeOut.vehicle)

            is Change.ReplaceCustomerOnVehicles ->
                vehicleService.replaceCustomer(
                    oldCustomerId = changeOut.oldId,
                    newCustomerId = changeOut.newId,
                )

            is Change.Raw ->
                ApiResult.Failure(
                    ChangeRecord(ChangeDeserializationException(
                        message = "Unable to de-serialize",
                    )),
                    false,
                )
        }

        // Only a send the server took lets the caller delete the change; the other outcomes keep
        // it queued for another attempt. An update that matched no rows is checked against the
        // account first: on an active account it counts as sent.
        return when (val outcome = result.checkAccountStatus(IsActiveReference(authClient))) {
            is SyncOutcome.Sent -> {
                // Logs the change only; watchChanges does the delete, so a crash between here and
                // the delete means the change is sent again on the next run.
                logger.i { "Successfully sent change: $changeOut" }
                true
            }

            is SyncOutcome.Transient -> {
                // A transient failure without a message leaves the previously stored error in
                // place. Either way, false sends the change back into the caller's back-off loop.
                outcome.message?.let { localDao.recordError(change.id, it) }
                false
            }

            is SyncOutcome.Terminal -> holdRefused(ownerId, change, outcome.message, outcome.exception)

            is SyncOutcome.AccountInactive -> holdRefused(ownerId, change, outcome.message, null)
        }
    }

    /**
     * A refused change is not sent again as it is: it keeps its error and waits until the error is
     * cleared (hourly, or at the next start) or the change is deleted. Gone counts as handled.
     */
    private suspend fun holdRefused(ownerId: Uuid, change: ChangeEntity, message: String, exception: Throwable?): Boolean {
        // Logging happens before recordError, so the log entry exists even if the DAO write
        // throws.
        logger.e(exception) { "Change failed: ${change.change} reason: $message" }
        // Storing the message is what the wait below depends on: the change now counts as errored
        // until something sets lastError back to null.
        localDao.recordError(change.id, message)
        // Always reports attempt 1 with the refusal message, however many transient retries came
        // before.
        syncStateRepository.setLaneState(change.lane, ChangeState.Pending(1, message))
        // Suspends until the status row is a different change, or is this change with its error
        // cleared. An empty queue also ends the wait, because null?.id is null and so differs from
        // change.id.
        localDao.status(ownerId).first { it?.id != change.id || it.lastError == null }
        // Re-reads the status after the wait. If the error was cleared and this change is still at
        // the head, this returns false, and watchChanges backs off and sends the change again. If
        // the status is another change or null, this returns true and watchChanges deletes this
        // entity.
        return localDao.status(ownerId).first()?.id != change.id
    }

    /** Pictures go out in a lane of their own, everything else in the changes lane. */
    private val ChangeEntity.lane: UploadLane
        get() = if (change is Change.UploadPicture) UploadLane.Pictures else UploadLane.Changes

    /**
     * Inserts the change as a new queue row for the given owner uuid. watchChanges picks it up
     * through localDao.observe once it becomes the next change.
     */
    override suspend fun submitChange(
        change: Change,
        uuid: Uuid,
    ) {
        // NonCancellable lets the insert finish even if the caller is cancelled mid-write, so a
        // change handed to this method is not lost halfway through.
        withContext(NonCancellable) {
            localDao.insert(uuid, change)
        }
    }

    /**
     * Emits the owner's queued rows as delivered by observeAll, wrapped in ChangeListFlow.
     */
    override fun observeChanges(uuid: Uuid) =
        ChangeListFlow(localDao.observeAll(uuid))

    /**
     * Every emission is a ChangeStatus, never null, despite the nullable flow type. When the DAO
     * emits null, the result is ChangeStatus(null).
     */
    override fun observeChangeStatus(uuid: Uuid): Flow<ChangeStatus?> =
        localDao.status(uuid)
            .map { ChangeStatus(it?.change) }

    /**
     * Pairs each errored row's change with its stored lastError. An empty list from the DAO yields
     * an empty ChangeErrors.
     */
    override fun observeChangeErrors(uuid: Uuid): Flow<ChangeErrors> =
        localDao.errors(uuid)
            .map { entities ->
                ChangeErrors(entities.map { ChangeError(it.change, it.lastError) })
            }

    /**
     * Removing a row that holdRefused is waiting on changes the status that wait watches. The wait
     * then ends and the change counts as handled.
     */
    override suspend fun deleteChangeById(id: Long) {
        // As in submitChange, the delete completes even if the calling coroutine is cancelled.
        withContext(NonCancellable) {
            localDao.deleteById(id)
        }
    }
}
