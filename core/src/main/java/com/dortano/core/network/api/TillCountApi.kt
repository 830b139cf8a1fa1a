/*
 * Writes and reads the server's till tables. The three feeds page sessions, movements and counts;
 * the movement and count feeds pass their own timestamp column. Opening inserts a session and then
 * an OPENING count, and closing updates the session and then inserts a CLOSING count. A recount
 * rewrites the opening float and updates the OPENING count in place. Each write pair runs in a
 * single safeApiCall, so an error in the second step is reported as the whole call's failure while
 * the first write has already reached the server.
 */
package com.dortano.core.network.api

import com.dortano.core.common.value.Money
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.TillCountDTO
import com.dortano.core.network.model.TillMovementDTO
import com.dortano.core.network.model.TillSessionDTO
import com.dortano.core.network.supabase.fetchChangedRows
import com.dortano.core.network.supabase.row
import com.dortano.core.network.supabase.stationAccount
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonObject

/**
 * The server's till tables: the pages of the session, movement and count feeds, and opening,
 * recounting and closing a session (each writing the session row and its cash count).
 */
class TillCountApi(private val supabase: SupabaseClient) {
    /**
     * Passes no column name, unlike the two feeds below.
     */
    suspend fun fetchSessions(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<TillSessionDTO>> =
        supabase.fetchChangedRows(SESSION, accountId, since, afterId, limit)

    /**
     * Movements are paged by created_at.
     */
    suspend fun fetchMovements(accountId: Uuid, since: Instant?, afterId: Uuid?, limit: Int): SyncOutcome<List<TillMovementDTO>> =
        supabase.fetchChangedRows("till_movement", accountId, since, afterId, limit, "created_at")

    /**
     * Counts are paged by counted_at; businessId and anchorId fill the account and afterId slots
     * of the other feeds.
     */
    suspend fun fetchCounts(businessId: Uuid, updatedAfter: Instant?, anchorId: Uuid?, limit: Int): SyncOutcome<List<TillCountDTO>> =
        supabase.fetchChangedRows(COUNT, businessId, updatedAfter, anchorId, limit, "counted_at")

    /** Opens the session in the station's account with its opening count. */
    suspend fun openSession(
        sessionId: TillSessionId,
        stationId: Uuid,
        sessionOwnerId: Uuid?,
        openedBy: Uuid,
        openingCashByDenom: JsonObject,
        openingBalance: Money,
    ): SyncOutcome<TillSessionDTO> = safeApiCall {
        // The same instant becomes the session's opened_at and the opening count's counted_at, so
        // the two rows match.
        val now = Clock.System.now()
        // The account id is looked up from the station before the insert, and the session keeps
        // the id the caller chose.
        val values = row(
            "id" to sessionId.uuid, "account_id" to supabase.stationAccount(stationId).uuid, "station_id" to stationId,
            "user_id" to sessionOwnerId, "opened_by" to openedBy, "opening_float" to openingBalance.value, "opened_at" to now,
        )
        // select() with single() returns the inserted row, so the count below takes its account
        // and id from what the server stored.
        val session = supabase.from(SESSION).insert(values) { select(); single() }.decodeAs<TillSessionDTO>()
        // The opening count records the same total as opening_float.
        insertCount(session, TillCountKind.OPENING, openingCashByDenom, openingBalance, openedBy, now)
        session
    }

    /** Recounts the session's opening cash: its opening float and opening count become [total]. */
    suspend fun updateSession(
        sessionId: Uuid,
        cashByDenom: JsonObject,
        updatedBy: Uuid,
        note: String?,
        total: Money,
    ): SyncOutcome<TillSessionDTO> = safeApiCall {
        // select() with single() returns the one updated row, decoded as the method's result.
        val session = supabase.from(SESSION).update(row("opening_float" to total.value, "note" to note)) {
            select()
            single()
            filter { eq("id", sessionId.toString()) }
        }.decodeAs<TillSessionDTO>()
        // Only the total, the counter and the time of the count change; the note goes to the
        // session alone.
        val count = row("total" to total.value, "counted_by" to updatedBy, "counted_at" to Clock.System.now())
        // The denominations object is added to the count's fields, and the filter matches only
        // this session's OPENING count.
        supabase.from(COUNT).update(JsonObject(count + ("denominations" to cashByDenom))) {
            filter {
                eq("session_id", sessionId.toString())
                eq("kind", TillCountKind.OPENING.name)
            }
        }
        session
    }

    /** Closes the session with its closing count, the balance expected and the discrepancy. */
    suspend fun closeSession(
        sessionId: Uuid,
        closedBy: Uuid,
        closeCashByDenom: JsonObject,
        closingBalance: Money,
        expectedBalance: Money,
        discrepancy: Money,
        note: String?,
    ): SyncOutcome<TillSessionDTO> = safeApiCall {
        // The same instant becomes closed_at and the closing count's counted_at.
        val now = Clock.System.now()
        // The balances and variance are stored as passed in; nothing here works out the variance
        // from the other two.
        val values = row(
            "closed_by" to closedBy, "closing_actual" to closingBalance.value, "closing_expected" to expectedBalance.value,
            "variance" to discrepancy.value, "closed_at" to now, "note" to note,
        )
        // select() with single() returns the updated session, which is both the result and the
        // source of the count's account and id.
        val session = supabase.from(SESSION).update(values) {
            select()
            single()
            filter { eq("id", sessionId.toString()) }
        }.decodeAs<TillSessionDTO>()
        // The closing count records the same total as closing_actual.
        insertCount(session, TillCountKind.CLOSING, closeCashByDenom, closingBalance, closedBy, now)
        session
    }

    /**
     * Inserts one till_count row with a fresh random id for the session and kind given.
     */
    private suspend fun insertCount(
        session: TillSessionDTO,
        kind: TillCountKind,
        denominations: JsonObject,
        total: Money,
        countedBy: Uuid,
        at: Instant,
    ) {
        // The account and session ids come from the decoded session row, not from the caller.
        val values = row(
            "id" to Uuid.random(), "account_id" to session.accountId.uuid, "session_id" to session.id.uuid, "kind" to kind,
            "total" to total.value, "counted_by" to countedBy, "counted_at" to at,
        )
        // No select here, so nothing is read back.
        supabase.from(COUNT).insert(JsonObject(values + ("denominations" to denominations)))
    }

    /**
     * Table names shared by the feeds and the writes.
     */
    private companion object {
        const val SESSION = "till_session"
        const val COUNT = "till_count"
    }
}
