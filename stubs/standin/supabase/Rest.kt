// Stand-in for the Supabase server used by the back end's tests and local runs: PostgREST-like /rest/v1.
package standin.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLQueryComponent
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Serves /rest/v1/<table> from [tables]. */
class Rest(private val tables: Tables, private val auth: AuthService) {

    fun routes(route: Route) = route.route("/rest/v1/{table}") {
        get { handle(call) }
        head { handle(call) }
        post { handle(call) }
        patch { handle(call) }
        delete { handle(call) }
    }

    private suspend fun handle(call: RoutingCall) {
        try {
            // Only whether the token is valid matters here. Its role and claims never limit which
            // rows are read or written, unlike PostgREST, which switches to the token's role so
            // that row level security applies.
            auth.checkBearer(call.request.headers["Authorization"])?.let {
                val code = if (it.expired) "PGRST303" else "PGRST301"
                throw PgrstError(HttpStatusCode.Unauthorized, code, if (it.expired) "JWT expired" else "JWT is invalid: ${it.reason}")
            }
            val method = call.request.httpMethod
            val profile = call.request.headers[if (method == HttpMethod.Get || method == HttpMethod.Head) "Accept-Profile" else "Content-Profile"]
            if (profile != null && profile != "public") {
                throw PgrstError(HttpStatusCode.NotAcceptable, "PGRST106", "Invalid schema: $profile", hint = "Only the following schemas are exposed: public")
            }
            val table = call.parameters["table"]!!
            if (!tables.exists(table)) throw PgrstError.noTable(table)
            val params = call.request.queryString().split('&').filter { it.isNotEmpty() }.map {
                it.substringBefore('=').decodeURLQueryComponent() to it.substringAfter('=', "").decodeURLQueryComponent()
            }
            fun param(name: String) = params.lastOrNull { it.first == name }?.second
            val prefer = call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
            val representation = "return=representation" in prefer
            val single = call.request.headers["Accept"]?.contains("vnd.pgrst.object+json") == true
            val cond = Query.filters(params)
            when (method) {
                HttpMethod.Get, HttpMethod.Head -> {
                    val order = Query.order(param("order"))
                    val all = tables.select(table, cond).let { if (order != null) it.sortedWith(order) else it }
                    // Paging comes only from the offset and limit query parameters; a Range
                    // request header is ignored. PostgREST also accepts a Range header.
                    val offset = param("offset")?.toIntOrNull() ?: 0
                    val limit = param("limit")?.toIntOrNull() ?: Int.MAX_VALUE
                    val page = all.drop(offset).take(limit)
                    val total = if (prefer.any { it.startsWith("count=") }) all.size.toString() else "*"
                    val range = if (page.isEmpty()) "*" else "$offset-${offset + page.size - 1}"
                    call.response.header("Content-Range", "$range/$total")
                    if (method == HttpMethod.Head) {
                        call.respondBytes(ByteArray(0), ContentType.Application.Json, HttpStatusCode.OK)
                    } else {
                        respondRows(call, HttpStatusCode.OK, Query.project(page, param("select")), single)
                    }
                }
                HttpMethod.Post -> {
                    val rows = when (val body = parseBody(call)) {
                        is JsonObject -> listOf(body)
                        is JsonArray -> body.map { it as? JsonObject ?: throw invalidBody() }
                        else -> throw invalidBody()
                    }
                    val merge = "resolution=merge-duplicates" in prefer
                    val ignore = "resolution=ignore-duplicates" in prefer
                    // Without on_conflict, the column id is used as the conflict key. PostgREST
                    // uses the table's primary key instead.
                    val onConflict = if (merge || ignore) (param("on_conflict") ?: "id").split(',').map { it.trim() } else null
                    val written = tables.insert(table, rows, onConflict, ignore)
                    call.response.header("Content-Range", "*/*")
                    if (representation) respondRows(call, HttpStatusCode.Created, Query.project(written, param("select")), single)
                    else call.respond(HttpStatusCode.Created, "")
                }
                HttpMethod.Patch -> {
                    val changes = parseBody(call) as? JsonObject ?: throw invalidBody()
                    val written = tables.update(table, cond, changes)
                    if (representation) respondRows(call, HttpStatusCode.OK, Query.project(written, param("select")), single)
                    else call.respond(HttpStatusCode.NoContent)
                }
                else -> {
                    val removed = tables.delete(table, cond)
                    if (representation) respondRows(call, HttpStatusCode.OK, Query.project(removed, param("select")), single)
                    else call.respond(HttpStatusCode.NoContent)
                }
            }
        } catch (e: PgrstError) {
            call.respondText(e.body(), ContentType.Application.Json, e.status)
        }
    }

    private suspend fun respondRows(call: RoutingCall, status: HttpStatusCode, rows: List<JsonObject>, single: Boolean) {
        val body = if (single) {
            if (rows.size != 1) {
                throw PgrstError(HttpStatusCode.NotAcceptable, "PGRST116", "Cannot coerce the result to a single JSON object",
                    details = "The result contains ${rows.size} rows")
            }
            rows[0].toString()
        } else JsonArray(rows).toString()
        call.respondText(body, ContentType.Application.Json, status)
    }

    private suspend fun parseBody(call: RoutingCall): JsonElement =
        try { Json.parseToJsonElement(call.receiveText()) } catch (_: Exception) { throw invalidBody() }

    private fun invalidBody() = PgrstError(HttpStatusCode.BadRequest, "PGRST102", "Empty or invalid json")
}
