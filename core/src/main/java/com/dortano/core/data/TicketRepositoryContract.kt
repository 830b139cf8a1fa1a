/*
 * Declares the ticket contract: one ticket observed or fetched, paged and listed queries within an
 * account, creation, status changes and field edits. Every edit takes an entityId, the name
 * ChangeRecorder's invoke gives the id it passes on as the queue's account.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.model.Account
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketStatus
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow

/** Tickets: reads from the cache, and edits written to the cache and queued for the server. */
interface TicketRepositoryContract {
    fun observeTicket(ticketId: Uuid): Flow<Ticket>

    suspend fun getTicket(ticketId: Uuid): Ticket

    /**
     * scopeId is nullable; the search criteria travel in arguments, and results come paged.
     */
    fun searchTickets(accountId: Uuid, scopeId: Uuid?, arguments: TicketSearchArguments, pageSize: Int): Flow<PagingData<Ticket>>

    fun pageTicketsSince(accountId: Uuid, since: Instant, pageSize: Int): Flow<PagingData<Ticket>>

    fun pageTicketsByStatus(accountId: Uuid, status: TicketStatus, pageSize: Int): Flow<PagingData<Ticket>>

    fun pageTickets(accountId: Uuid, pageSize: Int): Flow<PagingData<Ticket>>

    /**
     * Unlike the paged queries, this gives the whole matching set as an ImmutableList.
     */
    fun observeTicketsByStatus(accountId: Uuid, status: TicketStatus): Flow<ImmutableList<Ticket>>

    fun pageTicketsForAccount(accountId: Uuid, pageSize: Int): Flow<PagingData<Ticket>>

    suspend fun listTicketsBetween(accountId: Uuid, from: Instant, to: Instant): List<Ticket>

    /**
     * Takes the whole Account rather than its id, and returns the new ticket's id.
     */
    suspend fun createTicket(account: Account, customerId: Uuid, vehicleId: Uuid, itemId: Uuid): TicketId

    suspend fun closeOpenTickets(accountId: Uuid, entityId: Uuid)

    suspend fun deleteTicket(ticketId: Uuid, entityId: Uuid)

    suspend fun holdTicket(ticketId: Uuid, entityId: Uuid)

    suspend fun payTicket(ticketId: Uuid, entityId: Uuid)

    suspend fun voidTicket(ticketId: Uuid, entityId: Uuid)

    suspend fun setDriver(ticketId: Uuid, userId: Uuid, entityId: Uuid)

    suspend fun setVehicle(ticketId: Uuid, vehicleId: Uuid, entityId: Uuid)

    suspend fun setItem(ticketId: Uuid, itemId: Uuid, entityId: Uuid)

    suspend fun setPriceList(ticketId: Uuid, priceListId: Uuid, entityId: Uuid)

    /**
     * Moves tickets from customer id from to customer id to, in one call.
     */
    suspend fun replaceCustomerOnTickets(from: Uuid, to: Uuid, entityId: Uuid)

    suspend fun setDescription(ticketId: Uuid, description: String, entityId: Uuid)

    /**
     * Takes an accountId where the edits take an entityId, and returns a Boolean.
     */
    suspend fun refreshTicket(ticketId: Uuid, accountId: Uuid): Boolean
}
