// Stand-in for the Supabase server used by the back end's tests and local runs: Phoenix-channel realtime with postgres_changes.
package standin.supabase

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Instant

/** Serves /realtime/v1/websocket and pushes table changes to the channels that asked for them. */
class Realtime(tables: Tables) {

    /** One postgres_changes entry of a joined channel. */
    private class Sub(val id: Int, val event: String, val schema: String, val table: String?, val filter: String?, val cond: Leaf?) {
        fun json() = buildJsonObject {
            put("id", id); put("event", event); put("schema", schema)
            table?.let { put("table", it) }
            filter?.let { put("filter", it) }
        }
    }

    private class Joined(val joinRef: String?, val subs: List<Sub>)

    /** One websocket connection; protocol 2.0.0 uses JSON arrays, 1.0.0 JSON objects. */
    private class Conn(val arrays: Boolean) {
        val out = Channel<String>(Channel.UNLIMITED)
        val channels = ConcurrentHashMap<String, Joined>()
        @Volatile var accessToken: String? = null
    }

    private val conns = ConcurrentHashMap.newKeySet<Conn>()
    private val nextId = AtomicInteger(1000)

    init {
        tables.onChange = ::publish
    }

    fun routes(route: Route) = route.webSocket("/realtime/v1/websocket") { serve(this) }

    /** Forgets all connections (the server is going away). */
    fun closeAll() {
        conns.forEach { it.out.close() }
        conns.clear()
    }

    private suspend fun serve(session: DefaultWebSocketServerSession) {
        val conn = Conn(arrays = session.call.request.queryParameters["vsn"] == "2.0.0")
        conns += conn
        val writer = session.launch {
            for (text in conn.out) session.send(Frame.Text(text))
            session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "server stopping"))
        }
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) receive(conn, frame.readText())
            }
        } finally {
            conns -= conn
            conn.out.close()
            writer.cancel()
        }
    }

    private fun send(conn: Conn, joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) {
        val text = if (conn.arrays) {
            buildJsonArray {
                add(JsonPrimitive(joinRef)); add(JsonPrimitive(ref)); add(JsonPrimitive(topic)); add(JsonPrimitive(event)); add(payload)
            }.toString()
        } else {
            buildJsonObject {
                put("topic", topic); put("event", event); put("payload", payload); put("ref", ref); put("join_ref", joinRef)
            }.toString()
        }
        conn.out.trySend(text)
    }

    private fun reply(conn: Conn, joinRef: String?, ref: String?, topic: String, status: String, response: JsonObject) =
        send(conn, joinRef, ref, topic, "phx_reply", buildJsonObject { put("status", status); put("response", response) })

    private fun receive(conn: Conn, text: String) {
        val parsed = try { Json.parseToJsonElement(text) } catch (_: Exception) { return }
        val fields: List<JsonElement?> = when (parsed) {
            is JsonArray -> parsed.toList()
            is JsonObject -> listOf(parsed["join_ref"] ?: parsed["joinRef"], parsed["ref"], parsed["topic"], parsed["event"], parsed["payload"])
            else -> return
        }
        if (fields.size < 5) return
        val joinRef = fields[0].str()
        val ref = fields[1].str()
        val topic = fields[2].str() ?: return
        val event = fields[3].str() ?: return
        val body = fields[4] as? JsonObject ?: JsonObject(emptyMap())
        when {
            topic == "phoenix" && event == "heartbeat" -> reply(conn, null, ref, topic, "ok", JsonObject(emptyMap()))
            event == "phx_join" -> join(conn, joinRef, ref, topic, body)
            event == "phx_leave" -> {
                val joined = conn.channels.remove(topic)
                reply(conn, joined?.joinRef ?: joinRef, ref, topic, "ok", JsonObject(emptyMap()))
            }
            event == "access_token" -> conn.accessToken = body["access_token"].str()
            else -> Unit // broadcast and presence are not served
        }
    }

    private fun join(conn: Conn, joinRef: String?, ref: String?, topic: String, payload: JsonObject) {
        // The access token is stored but never checked, and it is not used to filter rows.
        // Supabase Realtime applies row level security to postgres_changes using the subscriber's
        // token.
        payload["access_token"].str()?.let { conn.accessToken = it }
        val wanted = (payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray ?: JsonArray(emptyList())
        val subs = try {
            wanted.map { element ->
                val o = element.jsonObject
                val filter = o["filter"].str()
                val cond = filter?.let {
                    if (!it.contains('=')) throw PgrstError.badFilter(it)
                    Query.leaf(it.substringBefore('='), it.substringAfter('='))
                }
                Sub(nextId.getAndIncrement(), o["event"].str() ?: "*", o["schema"].str() ?: "public", o["table"].str(), filter, cond)
            }
        } catch (e: Exception) {
            reply(conn, joinRef, ref, topic, "error", buildJsonObject { put("reason", "invalid postgres_changes: ${e.message}") })
            return
        }
        conn.channels[topic] = Joined(joinRef, subs)
        reply(conn, joinRef, ref, topic, "ok", buildJsonObject { put("postgres_changes", JsonArray(subs.map { it.json() })) })
        if (subs.isNotEmpty()) {
            send(conn, joinRef, null, topic, "system", buildJsonObject {
                put("channel", topic.removePrefix("realtime:"))
                put("extension", "postgres_changes")
                put("message", "Subscribed to PostgreSQL")
                put("status", "ok")
            })
        }
    }

    private fun publish(change: Change) {
        val row = change.record ?: change.oldRecord ?: return
        for (conn in conns) {
            for ((topic, joined) in conn.channels) {
                val ids = joined.subs.filter { s ->
                    (s.schema == "public" || s.schema == "*") &&
                        (s.table == null || s.table == "*" || s.table == change.table) &&
                        (s.event == "*" || s.event == change.type) &&
                        (s.cond == null || s.cond.test(row) == true)
                }.map { it.id }
                if (ids.isEmpty()) continue
                val data = buildJsonObject {
                    put("schema", "public")
                    put("table", change.table)
                    put("commit_timestamp", change.at.toString())
                    put("type", change.type)
                    put("columns", JsonArray(row.map { (name, value) -> buildJsonObject { put("name", name); put("type", typeOf(value)) } }))
                    change.record?.let { put("record", it) }
                    change.oldRecord?.let { put("old_record", it) }
                    put("errors", JsonNull)
                }
                send(conn, null, null, topic, "postgres_changes", buildJsonObject {
                    put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
                    put("data", data)
                })
            }
        }
    }

    /**
     * Column types are guessed from each value in the row: a null gives text, and a string that
     * parses as an instant gives timestamptz. Supabase Realtime reports the table's declared
     * column types.
     */
    private fun typeOf(value: JsonElement): String = when {
        value !is JsonPrimitive -> "jsonb"
        value is JsonNull -> "text"
        value.isString && UUID_RE.matches(value.content) -> "uuid"
        value.isString && runCatching { Instant.parse(value.content) }.isSuccess -> "timestamptz"
        value.isString -> "text"
        value.booleanOrNull != null -> "bool"
        value.content.toLongOrNull() != null -> "int8"
        else -> "numeric"
    }

    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    private companion object {
        val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
