/*
 * Keeps a local queue of pending changes in the database and delivers them one at a time to the
 * matching remote API. Callers enqueue through insertChange, while listenForChanges runs as a
 * long-lived loop that takes the next unsynced change, waits for connectivity, sends it through
 * sendChange, and retries until it succeeds. Only after a successful send is the row marked
 * synced, which lets the DAO's next-unsynced query move on to the following change. Failures are
 * recorded on the row, and the observe methods expose queued, failed and all changes as flows for
 * display.
 */
package com.dortano.offline.supabase

import co.touchlab.kermit.Logger
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.NetworkMonitor
import com.dortano.core.data.PictureRepository
import com.dortano.core.model.Change
import com.dortano.core.model.NetworkStatus
import com.dortano.core.model.SendResult
import com.dortano.core.model.SerializationFailure
import com.dortano.core.network.model.AccountUpdateDTO
import com.dortano.core.network.supabase.AccountApi
import com.dortano.core.network.supabase.BillOfLadingApi
import com.dortano.core.network.supabase.BusinessClientApi
import com.dortano.core.network.supabase.CategoryApi
import com.dortano.core.network.supabase.CommodityApi
import com.dortano.core.network.supabase.CustomerApi
import com.dortano.core.network.supabase.ItemApi
import com.dortano.core.network.supabase.PackageApi
import com.dortano.core.network.supabase.PaymentApi
import com.dortano.core.network.supabase.PriceApi
import com.dortano.core.network.supabase.PriceListApi
import com.dortano.core.network.supabase.QuickWordApi
import com.dortano.core.network.supabase.ReconciliationApi
import com.dortano.core.network.supabase.TicketApi
import com.dortano.core.network.supabase.UserApi
import com.dortano.core.network.supabase.VehicleApi
import com.dortano.offline.database.persistent.dao.ChangeDao
import com.dortano.offline.database.persistent.model.ChangeEntity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlin.time.Duration.Companion.seconds

/**
 * Wraps the change DAO and one API per entity type, and uses the injected scope to share network
 * status while listening.
 */
class SupabaseChangeRepository(
    private val networkMonitor: NetworkMonitor,
    private val changeDao: ChangeDao,
    private val accountApi: AccountApi,
    private val billOfLadingApi: BillOfLadingApi,
    private val businessClientApi: BusinessClientApi,
    private val categoryApi: CategoryApi,
    private val commodityApi: CommodityApi,
    private val customerApi: CustomerApi,
    private val ticketApi: TicketApi,
    private val itemApi: ItemApi,
    private val packageApi: PackageApi,
    private val paymentApi: PaymentApi,
    private val pictureUploader: PictureRepository,
    private val priceApi: PriceApi,
    private val priceListApi: PriceListApi,
    private val quickWordApi: QuickWordApi,
    private val reconciliationApi: ReconciliationApi,
    private val userApi: UserApi,
    private val vehicleApi: VehicleApi,
    private val scope: CoroutineScope,
) : ChangeRepository {

    private val log = Logger.withTag("SupabaseChangeRepository")

    /**
     * Never returns normally: it loops until the calling coroutine is cancelled, and it handles
     * changes strictly one after another, so a change that keeps failing holds back every later
     * change.
     */
    suspend fun listenForChanges(accountId: UUID, ownerId: UUID) {
        // stateIn turns the status flow into a StateFlow kept alive in scope, so each later
        // connectivity check reads the current value instead of starting a new collection. This
        // call suspends until the first status arrives.
        val networkStatus = networkMonitor.status.stateIn(scope)
        log.i { "Waiting for changes" }
        while (true) {
            try {
                log.d { "Waiting for change"}
                // Suspends until the DAO emits a non-null next unsynced change for this owner,
                // then stops collecting. Each pass of the loop queries afresh, so it picks up
                // whatever is next after the previous change was marked synced.
                val nextChange = changeDao.observeNextUnsynced(ownerId).filterNotNull().first()
                // Returns at once when already connected, and otherwise suspends until the status
                // becomes CONNECTED.
                networkStatus.first { it == NetworkStatus.CONNECTED }
                var sent = sendChange(accountId, nextChange)
                var attempts = 0
                // Retry with a growing delay (capped at 60s) until the change is accepted
                while (!sent) {
                    // Retrying never stops here; past three attempts every further failure is also
                    // logged as an error.
                    if (attempts > 3) {
                        log.e { "Retries are continuously failing: $attempts: $nextChange"}
                    }
                    // The wait before each retry is 5s times the attempt number, capped at 60s.
                    // Failures are followed by waits of 5s, 10s, 15s and so on, reaching the 60s
                    // cap on the twelfth retry and staying there.
                    attempts++
                    delay(minOf(5 * attempts, 60).seconds)
                    networkStatus.first { it == NetworkStatus.CONNECTED }
                    sent = sendChange(accountId, nextChange)
                }
                // Runs only once a send succeeded. Skipping it would make the next pass fetch and
                // resend the same change.
                changeDao.markSynced(nextChange)
            } catch (e: CancellationException) {
                log.i { "Stopping listening for changes" }
                throw e
            } catch (e: RuntimeException) {
                log.e(e) { "Error monitoring changes" }
                delay(1000)
            }
        }
    }

    /**
     * Dispatches on the change's type to exactly one API or uploader call and turns the SendResult
     * into a Boolean for the retry loop. The when is an exhaustive expression, so adding a Change
     * subtype requires a branch here.
     */
    private suspend fun sendChange(accountId: UUID, entity: ChangeEntity): Boolean {
        val change = entity.change
        log.i { "Sending change: $change" }
        // UnknownChange makes no network call and yields a serialization failure directly, so it
        // takes the failure path below.
        val result = when (change) {
            is Change.UpdateAccount -> accountApi.update(
                AccountUpdateDTO(
                    change.id,
                    change.address.address1,
                    change.address.address2,
                    change.address.town,
                    change.address.region,
                    change.address.postcode,
                    change.address.country,
                    change.name,
                    change.phoneNumber,
                    change.email,
                    change.roundingInterval,
                    change.signatureMessage,
                    change.leadsUsername,
                    change.leadsPassword,
                    change.leadsStoreId,
                    change.leadsAutoSubmit,
                )
            )

            is Change.SaveBillOfLading -> billOfLadingApi.save(change.bol)
            is Change.SaveBusinessClient -> businessClientApi.save(change.clientSave)
            is Change.SaveCategory -> categoryApi.save(change.category)
            is Change.DeleteCategory -> categoryApi.delete(change.id, change.time)
            is Change.SaveCommodity -> commodityApi.save(change.commodity)
            is Change.DeleteCommodity -> commodityApi.delete(change.id, change.time)
            is Change.SaveCustomer -> customerApi.save(change.customer)
            is Change.DeleteCustomer -> customerApi.delete(change.id, change.time)
            is Change.CreateTicket -> ticketApi.create(accountId, change.id, change.createdAt)
            is Change.UpdateTicketStatus -> ticketApi.updateStatus(change.id, change.status)
            is Change.SetTicketCustomer -> ticketApi.setCustomer(change.id, change.customerId)
            is Change.SetTicketVehicle -> ticketApi.setVehicle(change.id, change.vehicleId)
            is Change.SetTicketBusinessClient -> ticketApi.setBusinessClient(change.id, change.businessClientId)
            is Change.SetTicketDescription -> ticketApi.setDescription(change.id, change.description)
            is Change.ReplaceCustomerOnTickets -> ticketApi.replaceCustomer(change.oldId, change.newId)
            is Change.CreateItem -> itemApi.create(accountId, change.id, change.ticketId, change.unit, change.createdAt)
            is Change.SetItemCommodity -> itemApi.setCommodity(change.id, change.commodityId, change.unit, change.price)
            is Change.SetItemGross -> itemApi.setGross(change.id, change.gross)
            is Change.SetItemTare -> itemApi.setTare(change.id, change.tare)
            is Change.SetItemPrice -> itemApi.setPrice(change.id, change.price)
            is Change.SetItemContamination -> itemApi.setContamination(change.id, change.contamination)
            is Change.SetItemDeduction -> itemApi.setDeduction(change.id, change.deduction)
            is Change.SetItemTicket -> itemApi.setTicket(change.id, change.ticketId)
            is Change.SetItemNotes -> itemApi.setNotes(change.id, change.notes)
            is Change.DeleteItem -> itemApi.delete(change.id, change.time)
            is Change.CreatePackage -> packageApi.create(change.id, change.commodityId, change.createdAt)
            is Change.SetPackageGross -> packageApi.setGross(change.id, change.gross)
            is Change.SetPackageTare -> packageApi.setTare(change.id, change.tare)
            is Change.SetPackageNotes -> packageApi.setNotes(change.id, change.notes)
            is Change.SetPackageCommodity -> packageApi.setCommodity(change.id, change.commodityId)
            is Change.SetPackageBol -> packageApi.setBol(change.id, change.bolId)
            is Change.DeletePackage -> packageApi.delete(change.id, change.time)
            is Change.CreatePayment -> paymentApi.create(change.id, change.ticketId, change.amount, change.paymentMethod, change.referenceNumber, change.createdAt)
            is Change.UploadPicture -> pictureUploader.upload(accountId, change.entityId, change.entityPath, change.label, Path(change.filePath))
            is Change.SavePrice -> priceApi.save(change.commodityId, change.priceListId, change.price)
            is Change.SavePriceList -> priceListApi.save(change.priceListId, change.name)
            is Change.SaveQuickWords -> quickWordApi.save(change.words)
            is Change.DeleteQuickWord -> quickWordApi.delete(change.id)
            is Change.CreateReconciliation -> reconciliationApi.create(change.id, change.commodityId, change.amount, change.adjustment, change.notes, change.createdAt, change.items, change.packages)
            is Change.UpdateUser -> userApi.update(change.id, change.name, change.email, change.weighmasterLicense, change.addRoles, change.removeRoles)
            is Change.SaveVehicle -> vehicleApi.save(change.vehicle)
            is Change.ReplaceCustomerOnVehicles -> vehicleApi.replaceCustomer(change.oldId, change.newId)
            is Change.UnknownChange -> SendResult.Failure(SerializationFailure("Unable to de-serialize"))
        }
        // Only Success returns true. Any other SendResult subtype, caught by else, returns false
        // without being recorded on the row.
        return when (result) {
            is SendResult.Success -> {
                log.i { "Successfully sent change: $change" }
                true
            }
            is SendResult.Failure -> {
                // Logs the underlying cause as the throwable so that its stack trace is kept
                // alongside the message.
                log.e(result.error.cause) { "Change failed: $change reason: ${result.error}" }
                // Stores the error text on the row without marking it synced, so the change stays
                // queued and shows up in observeFailed.
                changeDao.markFailed(entity.id, result.error.toString())
                false
            }
            else -> false
        }
    }

    /**
     * NonCancellable makes sure the insert completes even if the caller's coroutine is cancelled
     * midway, so a change the UI has applied locally is not lost from the queue.
     */
    override suspend fun insertChange(change: Change, uuid: UUID) {
        withContext(NonCancellable) {
            log.i { "insert change: $change"}
            changeDao.insert(uuid, change)
        }
    }

    /**
     * Returns the raw entities, including their ids, which deleteChange requires.
     */
    fun observeChanges(accountId: UUID): Flow<List<ChangeEntity>> =
        changeDao.observeChanges(accountId)

    /**
     * Unwraps each entity to its Change payload, dropping the row id and its sync state.
     */
    fun observeUnsynced(accountId: UUID): Flow<List<Change>> =
        changeDao.observeUnsynced(accountId).map { entities -> entities.map { it.change } }

    /**
     * Same unwrapping as observeUnsynced, applied to the rows marked failed.
     */
    fun observeFailed(accountId: UUID): Flow<List<Change>> =
        changeDao.observeFailed(accountId).map { entities -> entities.map { it.change } }

    /**
     * Runs the delete under NonCancellable for the same reason as insertChange, so a cancelled
     * caller cannot leave the delete half done.
     */
    suspend fun deleteChange(changeId: Long) {
        withContext(NonCancellable) {
            changeDao.delete(changeId)
        }
    }
}
