package com.dortano.offline.sync

import co.touchlab.kermit.Logger
import com.dortano.core.data.ChangeLog
import com.dortano.core.data.NetworkStatusProvider
import com.dortano.core.data.PictureUploader
import com.dortano.core.model.ApiResult.ApiResultNone
import com.dortano.core.model.ApiResult.SyncResultFailure
import com.dortano.core.model.ApiResult.SyncResultSuccess
import com.dortano.core.model.Change
import com.dortano.core.model.ChangeDeserializationException
import com.dortano.core.model.ChangeError
import com.dortano.core.model.ChangeErrors
import com.dortano.core.model.ChangeStatus
import com.dortano.core.model.FileKey
import com.dortano.core.model.NetworkStatus
import com.dortano.core.model.ObservedChangeErrors
import com.dortano.core.model.ObservedChangeStatus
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
import com.dortano.core.network.supabase.QuickWordApi
import com.dortano.core.network.supabase.ReconciliationService
import com.dortano.core.network.supabase.TicketService
import com.dortano.core.network.supabase.UserService
import com.dortano.core.network.supabase.VehicleService
import com.dortano.core.storage.FileStorage
import com.dortano.offline.database.persistent.dao.ChangeDao
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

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
    private val scope: CoroutineScope,
) : ChangeLog {
    private val logger = Logger.withTag("SupabaseChangeRepository")

    /**
     * Runs forever, sending queued local changes to the server one by one; returns only by
     * cancellation.
     */
    suspend fun watchChanges(ownerId: UUID, deviceId: UUID) {
        // Shared as a StateFlow in the given scope so every wait below sees the latest status
        // instead of resubscribing to the provider.
        val connected = networkStatus.observe().stateIn(scope)
        logger.i { "Waiting for changes" }
        while (true) {
            try {
                logger.d { "Waiting for change" }
                // Takes the next pending change for this device and processes one at a time, so
                // changes are applied in the order the DAO returns them and each waits for the
                // previous one to finish.
                val change =
                    localDao.observe(deviceId).filterNotNull().first()
                logger.d { "Got change: $change" }
                // Changes are only attempted while connected; this suspends until the network
                // status reports CONNECTED.
                connected.first { it == NetworkStatus.CONNECTED }
                var retries = 0

                // Retry with a growing back-off (capped at a minute) until the change is accepted
                while (!applyChange(ownerId, change)) {
                    // The warning fires on every failed attempt once retries passes 3, not just
                    // once, so a stuck change logs on each cycle until it succeeds.
                    if (retries > 3) {
                        logger.e { "Retries are continuously failing: $retries: $change" }
                    }
                    retries++
                    delay(min(retries * 5, 60).seconds)
                    // Connectivity may have dropped during the delay, so the next attempt waits
                    // for it again rather than failing straight away and using up a back-off step.
                    connected.first { it == NetworkStatus.CONNECTED }
                }

                // The change is removed only after the server accepted it, so a crash or
                // cancellation before this point leaves it queued and it is sent again on the next
                // run; the services are therefore called at least once per change, possibly more.
                localDao.delete(change)
            } catch (e: CancellationException) {
                // Cancellation must escape the loop so the surrounding scope can stop this
                // watcher; the RuntimeException handler below would otherwise swallow it and keep
                // looping.
                throw e
            } catch (e: RuntimeException) {
                // Any other runtime failure, such as from the DAO, is logged and the loop starts
                // over with a fresh read of the next change, after a one-second pause so a
                // persistent error does not spin.
                logger.e(e) { "Error monitoring changes" }
                delay(1000)
            }
        }
    }

    /**
     * Sends one change to its matching service. Returns true only when the server accepted it;
     * failures are recorded against the change so they can be observed, and the caller retries.
     */
    private suspend fun applyChange(ownerId: UUID, change: ChangeEntity): Boolean {
        val changeOut = change.toChange()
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

            is Change.SaveBillOfLading -> billOfLadingService.save(changeOut.bol)

            is Change.SaveBusinessClient -> businessClientService.save(changeOut.clientSave)

            is Change.SaveCategory -> categoryService.save(changeOut.category)

            is Change.DeleteCategory -> categoryService.delete(changeOut.id, changeOut.time)

            is Change.SaveCommodity -> commodityService.save(changeOut.commodity)

            is Change.DeleteCommodity -> commodityService.delete(changeOut.id, changeOut.time)

            is Change.SaveCustomer -> customerService.save(changeOut.customer)

            is Change.DeleteCustomer -> customerService.delete(changeOut.id, changeOut.time)

            is Change.CreateTicket ->
                ticketService.create(
                    owner = ownerId,
                    ticketId = changeOut.id,
                    createdAt = changeOut.createdAt,
                )

            is Change.UpdateTicketStatus ->
                ticketService.updateStatus(
                    ticketId = changeOut.id,
                    status = changeOut.status,
                )

            is Change.SetTicketCustomer ->
                ticketService.setCustomer(
                    ticketId = changeOut.id,
                    customerId = changeOut.customerId,
                )

            is Change.SetTicketVehicle ->
                ticketService.setVehicle(
                    ticketId = changeOut.id,
                    vehicleId = changeOut.vehicleId,
                )

            is Change.SetTicketBusinessClient ->
                ticketService.setBusinessClient(
                    ticketId = changeOut.id,
                    businessClientId = changeOut.businessClientId,
                )

            is Change.SetTicketDescription ->
                ticketService.setDescription(
                    ticketId = changeOut.id,
                    description = changeOut.description,
                )

            is Change.ReplaceCustomerOnTickets ->
                ticketService.replaceCustomer(
                    oldCustomerId = changeOut.oldId,
                    newCustomerId = changeOut.newId,
                )

            is Change.CreateItem ->
                itemService.create(
                    owner = ownerId,
                    itemId = changeOut.id,
                    ticketId = changeOut.ticketId,
                    unit = changeOut.unit,
                    createdAt = changeOut.createdAt,
                )

            is Change.SetItemCommodity ->
                itemService.setCommodity(
                    itemId = changeOut.id,
                    commodityId = changeOut.commodityId,
                    unit = changeOut.unit,
                    price = changeOut.price,
                )

            is Change.SetItemGross ->
                itemService.setGross(
                    itemId = changeOut.id,
                    gross = changeOut.gross,
                )

            is Change.SetItemTare ->
                itemService.setTare(
                    itemId = changeOut.id,
                    tare = changeOut.tare,
                )

            is Change.SetItemPrice ->
                itemService.setPrice(
                    itemId = changeOut.id,
                    price = changeOut.price,
                )

            is Change.SetItemContamination ->
                itemService.setContamination(
                    itemId = changeOut.id,
                    contamination = changeOut.contamination,
                )

            is Change.SetItemDeduction ->
                itemService.setDeduction(
                    itemId = changeOut.id,
                    deduction = changeOut.deduction,
                )

            is Change.SetItemTicket ->
                itemService.setTicket(
                    itemId = changeOut.id,
                    ticketId = changeOut.ticketId,
                )

            is Change.SetItemNotes ->
                itemService.setNotes(
                    itemId = changeOut.id,
                    notes = changeOut.notes,
                )

            is Change.DeleteItem ->
                itemService.delete(
                    itemId = changeOut.id,
                    time = changeOut.time,
                )

            is Change.CreatePackage ->
                packageService.create(
                    packageId = changeOut.id,
                    commodityId = changeOut.commodityId,
                    createdAt = changeOut.createdAt,
                )

            is Change.SetPackageGross ->
                packageService.setGross(
                    packageId = changeOut.id,
                    gross = changeOut.gross,
                )

            is Change.SetPackageTare ->
                packageService.setTare(
                    packageId = changeOut.id,
                    tare = changeOut.tare,
                )

            is Change.SetPackageNotes ->
                packageService.setNotes(
                    packageId = changeOut.id,
                    notes = changeOut.notes,
                )

            is Change.SetPackageCommodity ->
                packageService.setCommodity(
                    packageId = changeOut.id,
                    commodityId = changeOut.commodityId,
                )

            is Change.SetPackageBol ->
                packageService.setBol(
                    packageId = changeOut.id,
                    bolId = changeOut.bolId,
                )

            is Change.DeletePackage ->
                packageService.delete(
                    packageId = changeOut.id,
                    time = changeOut.time,
                )

            is Change.CreatePayment ->
                paymentService.create(
                    paymentId = changeOut.id,
                    ticketId = changeOut.ticketId,
                    amount = changeOut.amount,
                    paymentMethod = changeOut.paymentMethod,
                    referenceNumber = changeOut.referenceNumber,
                    createdAt = changeOut.createdAt,
                )

            is Change.UploadPicture -> {
                // The file is looked up with the second FileKey flag set to true; the same key is
                // passed to both the existence check and the upload.
                val key = FileKey(changeOut.filePath, true)
                if (!fileStorage.exists(key)) {
                    logger.e { "Trying to upload non-existent file: $key" }
                    // A missing file can never be uploaded, so reporting success lets the queue
                    // drop this change instead of retrying it forever behind the back-off.
                    SyncResultSuccess(Unit)
                } else {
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
                    commodityId = changeOut.commodityId,
                    priceListId = changeOut.priceListId,
                    price = changeOut.price,
                )

            is Change.SavePriceList ->
                priceListService.save(
                    priceListId = changeOut.priceListId,
                    name = changeOut.name,
                )

            is Change.SaveQuickWords -> quickWordService.save(changeOut.words)
            is Change.DeleteQuickWord -> quickWordService.delete(changeOut.id)

            is Change.CreateReconciliation ->
                reconciliationService.create(
                    reconciliationId = changeOut.id,
                    commodityId = changeOut.commodityId,
                    amount = changeOut.amount,
                    adjustment = changeOut.adjustment,
                    notes = changeOut.notes,
                    createdAt = changeOut.createdAt,
                    items = changeOut.items,
                    packages = changeOut.packages,
                )

            is Change.UpdateUser ->
                userService.update(
                    userId = changeOut.id,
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

            is Change.UnknownChange ->
                SyncResultFailure(
                    ChangeDeserializationException(
                        message = "Unable to de-serialize",
                    ),
                )
        }

        // Only SyncResultSuccess lets the caller delete the change; both other outcomes keep it
        // queued for another attempt.
        return when (result) {
            is SyncResultSuccess -> {
                logger.i { "Successfully sent change: $changeOut" }
                true
            }

            is SyncResultFailure -> {
                logger.e(result.error.cause) {
                    "Change failed: $changeOut reason: ${result.error}"
                }
                // The latest error text is stored with the change so observeChangeErrors can show
                // why it is stuck; each failure overwrites the previous message.
                localDao.recordError(change.id, result.error.toString())
                false
            }

            is ApiResultNone -> false
        }
    }

    /**
     * Queues a change for later sending by watchChanges.
     */
    override suspend fun submitChange(
        change: Change,
        uuid: UUID,
    ) {
        // The insert runs under NonCancellable so a change the caller has submitted is not lost if
        // the calling coroutine is cancelled mid-write.
        withContext(NonCancellable) {
            localDao.insert(uuid, change)
        }
    }

    override fun observeChanges(uuid: UUID) =
        localDao.observeAll(uuid)

    /**
     * Maps the device's current change entity, which may be null when the queue is empty, into a
     * status; a null entity becomes a ChangeStatus holding null.
     */
    override fun observeChangeStatus(uuid: UUID): Flow<ObservedChangeStatus?> =
        localDao.status(uuid)
            .map { ChangeStatus(it?.toChange()) }

    /**
     * Pairs each failed change with its last recorded error message.
     */
    override fun observeChangeErrors(uuid: UUID): Flow<ObservedChangeErrors> =
        localDao.errors(uuid)
            .map { entities ->
                ChangeErrors(entities.map { ChangeError(it.toChange(), it.lastError) })
            }

    /**
     * Removes a queued change by id, for example one that keeps failing. Like submitChange it runs
     * under NonCancellable so the delete completes once started.
     */
    override suspend fun deleteChangeById(id: Long) {
        withContext(NonCancellable) {
            localDao.deleteById(id)
        }
    }
}
