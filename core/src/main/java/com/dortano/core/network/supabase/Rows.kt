package com.dortano.core.network.supabase

import com.dortano.core.model.ApiResult
import com.dortano.core.network.call.apiCall
import com.dortano.core.network.model.UpdateResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/*
 * The writes the send services make: a model as a table row, upserted or updated by key. Columns
 * are the model's fields in snake_case. Upserts let a change that is sent twice land once.
 */

private val camelHump = Regex("([a-z0-9])([A-Z])")

/** The row [value] writes: its fields under their snake_case column names. */
inline fun <reified T> rowOf(value: T): JsonObject = snakeCased(Json.encodeToJsonElement(value).jsonObject)

/**
 * Splits only after a lower-case letter or digit: "createdAt" becomes "created_at", "address1Line"
 * "address1_line", but "URLPath" becomes "urlpath".
 */
fun snakeCased(row: JsonObject): JsonObject =
    JsonObject(row.mapKeys { (name, _) -> name.replace(camelHump, "$1_$2").lowercase() })

/** A row of the given columns. */
fun row(vararg columns: Pair<String, Any?>): JsonObject = JsonObject(
    columns.associate { (name, value) ->
        name to when (value) {
            // The String? cast picks an overload for null; the result is JSON null.
            null -> JsonPrimitive(null as String?)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    },
)

suspend fun SupabaseClient.upsertRows(table: String, vararg rows: JsonObject): ApiResult<Unit> =
    apiCall { from(table).upsert(JsonArray(rows.toList())); Unit }

/** Writes [values] into the rows whose [column] equals [key]; the result counts them. */
suspend fun SupabaseClient.updateRows(table: String, key: Any, values: JsonObject, column: String = "id"): ApiResult<UpdateResult> =
    apiCall {
        val updated = from(table).update(values) {
            // Asks the server to return the updated rows, which are what gets counted.
            select()
            filter { eq(column, key.toString()) }
        }.decodeList<JsonObject>()
        // 0 means no row had that key; that is a result, not a failure.
        UpdateResult(updated.size.toLong())
    }
