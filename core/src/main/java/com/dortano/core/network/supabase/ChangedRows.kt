package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * One page of a synced table: the account's rows after the cursor (a later [timeColumn], which is
 * modified_at unless given, or the same with a greater id), in ([timeColumn], id) order, at most
 * [limit] rows.
 */
suspend inline fun <reified T : Any> SupabaseClient.fetchChangedRows(
    table: String,
    accountId: Uuid,
    since: Instant?,
    afterId: Uuid?,
    limit: Int,
    timeColumn: String = "modified_at",
): SyncOutcome<List<T>> = safeApiCall { selectChangedRows<T>(table, accountId, since, afterId, limit, timeColumn) }

/** [fetchChangedRows] without the verdict: the library's exceptions reach the caller. */
suspend inline fun <reified T : Any> SupabaseClient.selectChangedRows(
    table: String,
    accountId: Uuid,
    since: Instant?,
    afterId: Uuid?,
    limit: Int,
    timeColumn: String = "modified_at",
): List<T> =
    from(table).select {
        filter {
            eq("account_id", accountId.toString())
            // Keyset cursor: with both parts, rows strictly after (since, afterId), e.g. cursor
            // (10:00, b) yields (10:00, c) and (10:01, a) but not (10:00, b).
            if (since != null && afterId != null) {
                or {
                    gt(timeColumn, since.toString())
                    and {
                        eq(timeColumn, since.toString())
                        gt("id", afterId.toString())
                    }
                }
            } else if (since != null) {
                // With only since, rows at exactly that time are left out; with neither, the page
                // starts at the oldest row.
                gt(timeColumn, since.toString())
            }
        }
        order(timeColumn, Order.ASCENDING)
        // id breaks ties on timeColumn, so the order matches the cursor filter.
        order("id", Order.ASCENDING)
        limit(limit.toLong())
    }.decodeList<T>()
