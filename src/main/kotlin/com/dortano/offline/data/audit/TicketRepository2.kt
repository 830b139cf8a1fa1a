/*
 * Keeps a local ticket cache and a log of recorded changes in step. Reads come from the DAO and
 * are mapped to domain tickets as one-shot results, observed flows or paging flows. Each write
 * first updates the cached row with the current time and then passes a matching change to the
 * change recorder, together with the caller's entity id. Most writes run inside NonCancellable, so
 * a cancelled caller cannot leave a cache update without its recorded change. Refreshing pulls a
 * ticket and its items from two network APIs and writes them to the cache only after all three
 * calls succeed.
 */
package com.dortano.offline.data.audit

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.TicketRepositoryContract
import com.dortano.core.model.Account
import com.dortano.core.model.Change.CreateTicket
import com.dortano.core.model.Change.DeleteItem
import com.dortano.core.model.Change.ReplaceCustomerOnTickets
import com.dortano.core.model.Change.SetTicketDescription
import com.dortano.core.model.Change.SetTicketDriver
import com.dortano.core.model.Change.SetTicketPriceList
import com.dortano.core.model.Change.SetTicketVehicle
import com.dortano.core.model.Change.SetTicketVendor
import com.dortano.core.model.Change.UpdateTicketStatus
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.TicketStatus.CLOSED
import com.dortano.core.model.TicketStatus.HELD
import com.dortano.core.model.TicketStatus.OPEN
import com.dortano.core.model.TicketStatus.PAID
import com.dortano.core.model.TicketStatus.VOIDED
import com.dortano.core.network.api.TicketApi
import com.dortano.core.network.api.TicketDetailApi
import com.dortano.offline.data.flow.toEntity
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.dao.TicketDao
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The constructor takes two DAOs of the same type. ticketDao serves every read and update, while
 * ticketDeleteDao is used only to remove ticket rows in deleteTicket and voidTicket.
 */
class TicketRepository(
    private val ticketDao: TicketDao,
    private val ticketDeleteDao: TicketDao,
    private val itemDao: CacheItemDao,
    private val changeRecorder: ChangeRecorder,
    private val ticketApi: TicketApi,
    private val ticketDetailApi: TicketDetailApi,
) : TicketRepositoryContract {

    /**
     * The mapping runs once per emission of the DAO flow, so each cache change for this id
     * produces a freshly mapped domain ticket.
     */
    override fun observeTicket(ticketId: Uuid): Flow<Ticket> =
        ticketDao.observeTicket(ticketId)
            .map { cache -> toDomain(cache) }

    override suspend fun getTicket(ticketId: Uuid): Ticket =
        toDomain(ticketDao.getTicket(ticketId))

    /**
     * Pager calls the factory lambda whenever it needs a new PagingSource, such as after
     * invalidation, so the DAO query is rebuilt with the same accountId, scopeId and arguments.
     * Each loaded page is mapped to domain tickets as it arrives.
     */
    override fun searchTickets(
        accountId: Uuid,
        scopeId: Uuid?,
        arguments: TicketSearchArguments,
        pageSize: Int,
    ): Flow<PagingData<Ticket>> =
        Pager(PagingConfig(pageSize = pageSize)) {
            ticketDao.searchTickets(accountId, scopeId, arguments)
        }.flow.map { page -> page.map(::toDomain) }

    /**
     * Follows the same Pager pattern as searchTickets. Which rows count as "since" the given
     * instant is decided by the DAO query.
     */
    override fun pageTicketsSince(accountId: Uuid, since: Instant, pageSize: Int): Flow<PagingData<Ticket>> =
        Pager(PagingConfig(pageSize = pageSize)) {
            ticketDao.pageSince(accountId, since)
        }.flow.map { page -> page.map(::toDomain) }

    /**
     * Pages the rows the DAO selects for one account and status. Each page is mapped to domain
     * tickets as it loads.
     */
    override fun pageTicketsByStatus(
        accountId: Uuid,
        status: TicketStatus,
        pageSize: Int,
    ): Flow<PagingData<Ticket>> =
        Pager(PagingConfig(pageSize = pageSize)) {
            ticketDao.pageByStatus(accountId, status)
        }.flow.map { page -> page.map(::toDomain) }

    override fun pageTickets(accountId: Uuid, pageSize: Int): Flow<PagingData<Ticket>> =
        Pager(PagingConfig(pageSize = pageSize)) {
            ticketDao.pageByAccount(accountId)
        }.flow.map { page -> page.map(::toDomain) }

    /**
     * Unlike the paged readers, each emission rebuilds the whole immutable list, so the cost grows
     * with the number of tickets in that status.
     */
    override fun observeTicketsByStatus(accountId: Uuid, status: TicketStatus): Flow<ImmutableList<Ticket>> =
        ticketDao.observeByStatus(accountId, status)
            .map { cache -> cache.map(::toDomain).toImmutableList() }

    override fun pageTicketsForAccount(accountId: Uuid, pageSize: Int): Flow<PagingData<Ticket>> =
        Pager(PagingConfig(pageSize = pageSize)) {
            ticketDao.pageAll(accountId)
        }.flow.map { page -> page.map(::toDomain) }

    /**
     * Whether from and to are inclusive is decided by the DAO query. The result is a one-shot
     * list, not a flow.
     */
    override suspend fun listTicketsBetween(
        accountId: Uuid,
        from: Instant,
        to: Instant,
    ): List<Ticket> =
        ticketDao.getTicketsBetween(accountId, from, to).map(::toDomain)

    /**
     * Inserts a new ticket for the supplied account snapshot, reads it
     * back from the cache and records a [CreateTicket] change.
     */
    override suspend fun createTicket(
        account: Account,
        customerId: Uuid,
        vehicleId: Uuid,
        itemId: Uuid,
    ): TicketId = withContext(NonCancellable) {
        // The same instant becomes the row's openedAt and the change's createdAt, so the cache and
        // the recorded change agree on the opening time.
        val opened = Clock.System.now()
        val generatedTicketId = TicketId()
        ticketDao.insertTicket(
            accountId = account.id,
            ticketId = generatedTicketId,
            operationId = vehicleId,
            currency = account.currency,
            openedAt = opened,
            itemId = itemId,
        )
        // Reads the row back so the change can carry values that come from the stored row rather
        // than from the arguments, such as the tentative serial number.
        val inserted = ticketDao.getTicket(generatedTicketId.uuid!!)
        changeRecorder(
            change = CreateTicket(
                ticketId = generatedTicketId,
                createdAt = opened,
                accountId = inserted.ticket.accountId,
                operationId = vehicleId,
                itemId = customerId,
                transactionId = itemId,
                currency = inserted.ticket.currency.code,
                tentativeSerialNumber = inserted.ticket.tentativeSerialNumber,
            ),
            entityId = account.id.uuid!!,
        )
        // The id is returned only after both the insert and the recording have completed.
        generatedTicketId
    }

    /**
     * Shared by hold, pay, void and delete. It writes the status with the current time, but the
     * recorded change carries only the id and the status, not the timestamp.
     */
    private suspend fun applyStatus(ticketId: Uuid, status: TicketStatus, entityId: Uuid) =
        withContext(NonCancellable) {
            val now = Clock.System.now()
            ticketDao.updateStatus(ticketId, status, now)
            changeRecorder(
                change = UpdateTicketStatus(
                    ticketId = ticketId,
                    status = status,
                ),
                entityId = entityId,
            )
        }

    override suspend fun closeOpenTickets(accountId: Uuid, entityId: Uuid) = withContext(NonCancellable) {
        val now = Clock.System.now()
        // Takes a snapshot before the bulk update by reading the first emission of each status
        // flow. For example, 2 OPEN and 1 HELD tickets give 3 tickets to record.
        val closing = listOf(OPEN, HELD).flatMap { ticketDao.observeByStatus(accountId, it).first() }
        val rowsAffected = ticketDao.closeOpenTickets(
            accountId = accountId,
            open = listOf(OPEN, HELD),
            closed = CLOSED,
            now = now,
        )
        // If the update touched any row, one CLOSED change is recorded for every ticket in the
        // snapshot. When rowsAffected is 0, nothing is recorded.
        if (rowsAffected > 0) closing.forEach { closed ->
            changeRecorder(
                change = UpdateTicketStatus(
                    ticketId = closed.ticket.id.uuid!!,
                    status = CLOSED,
                ),
                entityId = entityId,
            )
        }
    }

    /**
     * Deletes a ticket: flips status to [OPEN], deletes its items, records
     * a [DeleteItem] change for each of them, then removes the ticket.
     */
    override suspend fun deleteTicket(ticketId: Uuid, entityId: Uuid) {
        // The status change is written and recorded before any item is removed.
        applyStatus(ticketId = ticketId, status = OPEN, entityId = entityId)
        // Collects the ids first so one list drives both the bulk delete and the per-item changes.
        // An empty list still reaches deleteByIds and records nothing.
        val items = itemDao.findByTicket(ticketId).map { it.id }
        itemDao.deleteByIds(items)
        // Each DeleteItem change takes its own timestamp at the moment it is recorded, so items
        // deleted together can carry slightly different times.
        items.forEach { itemId ->
            changeRecorder(
                change = DeleteItem(
                    itemId = itemId.uuid!!,
                    deletedAt = Clock.System.now(),
                ),
                entityId = entityId,
            )
        }
        // Runs last, after all item changes have been recorded. No separate change is recorded
        // here for removing the ticket row.
        ticketDeleteDao.deleteTicket(ticketId)
    }

    override suspend fun holdTicket(ticketId: Uuid, entityId: Uuid) =
        applyStatus(ticketId, HELD, entityId)

    override suspend fun payTicket(ticketId: Uuid, entityId: Uuid) =
        applyStatus(ticketId, PAID, entityId)

    /**
     * The VOIDED status is written and recorded first, and the cached row is then removed through
     * the delete DAO.
     */
    override suspend fun voidTicket(ticketId: Uuid, entityId: Uuid) {
        applyStatus(ticketId, VOIDED, entityId)
        ticketDeleteDao.deleteTicket(ticketId)
    }

    /**
     * Follows the shared write pattern: the DAO update is stamped with the current time, then the
     * change is recorded without a time.
     */
    override suspend fun setDriver(ticketId: Uuid, userId: Uuid, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.updateDriver(ticketId, userId, Clock.System.now())
            changeRecorder(
                change = SetTicketDriver(
                    ticketId = ticketId,
                    userId = userId,
                ),
                entityId = entityId,
            )
        }

    override suspend fun setVehicle(ticketId: Uuid, vehicleId: Uuid, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.setVehicle(ticketId, vehicleId, Clock.System.now())
            changeRecorder(
                change = SetTicketVehicle(ticketId, vehicleId),
                entityId = entityId,
            )
        }

    /**
     * The item id is stored through updateVendor and recorded as SetTicketVendor.
     */
    override suspend fun setItem(ticketId: Uuid, itemId: Uuid, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.updateVendor(ticketId, itemId, Clock.System.now())
            changeRecorder(
                change = SetTicketVendor(ticketId, itemId),
                entityId = entityId,
            )
        }

    override suspend fun setPriceList(ticketId: Uuid, priceListId: Uuid, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.setPriceList(ticketId, priceListId, Clock.System.now())
            changeRecorder(
                change = SetTicketPriceList(ticketId, priceListId),
                entityId = entityId,
            )
        }

    /**
     * A single DAO call rewrites every ticket that references from, and exactly one change is
     * recorded no matter how many tickets it touched.
     */
    override suspend fun replaceCustomerOnTickets(from: Uuid, to: Uuid, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.replaceCustomerOnTickets(from, to, Clock.System.now())
            changeRecorder(
                change = ReplaceCustomerOnTickets(
                    from = from,
                    to = to,
                ),
                entityId = entityId,
            )
        }

    /**
     * The description is stored and recorded unchanged, including an empty string.
     */
    override suspend fun setDescription(ticketId: Uuid, description: String, entityId: Uuid) =
        withContext(NonCancellable) {
            ticketDao.updateDescription(ticketId, description, Clock.System.now())
            changeRecorder(
                change = SetTicketDescription(
                    ticketId = ticketId,
                    description = description,
                ),
                entityId = entityId,
            )
        }

    /**
     * Fetches the ticket and its items from the server and upserts them
     * into the local cache. Returns false, leaving the cache untouched,
     * as soon as one of the calls does not succeed.
     */
    override suspend fun refreshTicket(ticketId: Uuid, accountId: Uuid): Boolean {
        // The calls run in order, and each is made only if the previous one succeeded, so a failed
        // first call makes no further requests.
        val infoOutcome = ticketApi.fetchTicket(ticketId, accountId)
        if (infoOutcome !is SyncOutcome.Success) return false
        val detailOutcome = ticketApi.fetchTicketDetail(ticketId)
        if (detailOutcome !is SyncOutcome.Success) return false
        val response = ticketDetailApi.fetchItems(ticketId)
        if (response !is SyncOutcome.Success) return false
        // The cached ticket is built from the detail response.
        val ticket = detailOutcome.value
        // The ticket is written before its items. The items are inserted with insertAll rather
        // than upserted.
        ticketDao.upsertTickets(listOf(toEntity(ticket)))
        itemDao.insertAll(response.value.map { toEntity(it) })
        return true
    }
}
