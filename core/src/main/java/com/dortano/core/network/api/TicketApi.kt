package com.dortano.core.network.api

import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.ItemDTO
import com.dortano.core.network.model.TicketDTO
import com.dortano.core.network.supabase.fetchChangedRows
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The server's `ticket` table. */
class TicketApi(private val supabase: SupabaseClient) {
    suspend fun fetchPage(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<TicketDTO>> =
        supabase.fetchChangedRows(TABLE, accountId, since, afterId, limit)

    /** The account's ticket with this id; a failure when the server has none. */
    suspend fun fetchTicket(ticketId: Uuid, accountId: Uuid): SyncOutcome<TicketDTO> = safeApiCall {
        supabase.from(TABLE).select {
            filter {
                eq("id", ticketId.toString())
                // Filtering on the account means a ticket of another account comes back as
                // missing.
                eq("account_id", accountId.toString())
            }
        }.decodeSingleOrNull<TicketDTO>()
    }.orMissing(ticketId)

    /** The ticket with this id; a failure when the server has none. */
    suspend fun fetchTicketDetail(ticketId: Uuid): SyncOutcome<TicketDTO> = safeApiCall {
        // Unlike fetchTicket, this query adds no account filter.
        supabase.from(TABLE).select { filter { eq("id", ticketId.toString()) } }.decodeSingleOrNull<TicketDTO>()
    }.orMissing(ticketId)

    /**
     * No row becomes a non-retryable failure. Empty and Failure pass through unchanged.
     */
    private fun SyncOutcome<TicketDTO?>.orMissing(ticketId: Uuid): SyncOutcome<TicketDTO> = when (this) {
        is SyncOutcome.Success -> value?.let { SyncOutcome.Success(it) }
            ?: SyncOutcome.Failure(ChangeRecord(NoSuchElementException("No ticket $ticketId on the server")), false)
        is SyncOutcome.Empty -> this
        is SyncOutcome.Failure -> this
    }

    private companion object {
        const val TABLE = "ticket"
    }
}

/** The items of one ticket on the server. */
class TicketDetailApi(private val supabase: SupabaseClient) {
    /** The ticket's items that are not deleted. */
    suspend fun fetchItems(ticketId: Uuid): SyncOutcome<List<ItemDTO>> = safeApiCall {
        supabase.from("item").select {
            filter {
                eq("ticket_id", ticketId.toString())
                // exact with null filters on deleted_at IS NULL, so only live items are returned.
                exact("deleted_at", null)
            }
        }.decodeList<ItemDTO>()
    }
}
