package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.call.safeApiCall
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * One page of a synced table: the account's rows changed after the cursor (modified later, or at
 * the same time with a greater id), in (modified_at, id) order, at most [limit] rows.
 */
suspend inline fun <reified T : Any> SupabaseClient.fetchChangedRows(
    table: String,
    accountId: Uuid,
    since: Instant?,
    afterId: Uuid?,
    limit: Int,
): SyncOutcome<List<T>> = safeApiCall { selectChangedRows<T>(table, accountId, since, afterId, limit) }

/** [fetchChangedRows] without the verdict: the library's exceptions reach the caller. */
suspend inline fun <reified T : Any> SupabaseClient.selectChangedRows(
    table: String,
    accountId: Uuid,
    since: Instant?,
    afterId: Uuid?,
    limit: Int,
): List<T> =
    from(table).select {
        filter {
            eq("account_id", accountId.toString())
            if (since != null && afterId != null) {
                or {
                    gt("modified_at", since.toString())
                    and {
                        eq("modified_at", since.toString())
                        gt("id", afterId.toString())
                    }
                }
            } else if (since != null) {
                gt("modified_at", since.toString())
            }
        }
        order("modified_at", Order.ASCENDING)
        order("id", Order.ASCENDING)
        limit(limit.toLong())
    }.decodeList<T>()
