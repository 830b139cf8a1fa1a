// Stand-in for the Supabase server used by the back end's tests and local runs: /storage/v1/object kept as files on disk.
package standin.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.defaultForFilePath
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

/** Serves /storage/v1/object with one folder per bucket under [root]. */
class Storage(private val root: File, private val auth: AuthService) {

    fun routes(route: Route) = route.route("/storage/v1/object") {
        post("{bucket}/{path...}") { upload(call, overwrite = call.request.headers["x-upsert"] == "true") }
        put("{bucket}/{path...}") { upload(call, overwrite = true) }
        get("authenticated/{bucket}/{path...}") { download(call) }
        get("public/{bucket}/{path...}") { download(call) }
        get("{bucket}/{path...}") { download(call) }
        head("{bucket}/{path...}") { download(call, headOnly = true) }
        delete("{bucket}") { remove(call) }
    }

    private fun fileOf(bucket: String, path: String): File? {
        val segments = listOf(bucket) + path.split('/')
        if (path.isEmpty() || segments.any { it.isEmpty() || it == "." || it == ".." }) return null
        return File(root, segments.joinToString(File.separator))
    }

    private suspend fun fail(call: RoutingCall, statusCode: String, error: String, message: String) =
        call.respondText(
            buildJsonObject { put("statusCode", statusCode); put("error", error); put("message", message) }.toString(),
            ContentType.Application.Json, HttpStatusCode.BadRequest,
        )

    /** Answers an error and returns false if the bearer token is bad. */
    private suspend fun authorized(call: RoutingCall): Boolean {
        val bad = auth.checkBearer(call.request.headers["Authorization"]) ?: return true
        fail(call, "403", "Unauthorized", if (bad.expired) "jwt expired" else bad.reason)
        return false
    }

    private fun pathOf(call: RoutingCall) = call.parameters.getAll("path").orEmpty().joinToString("/")

    private suspend fun upload(call: RoutingCall, overwrite: Boolean) {
        if (!authorized(call)) return
        val bucket = call.parameters["bucket"]!!
        val path = pathOf(call)
        // Any bucket name is accepted and becomes a folder on the first upload into it; Supabase
        // Storage answers a bucket that does not exist with an error instead.
        val file = fileOf(bucket, path) ?: return fail(call, "400", "InvalidKey", "Invalid key: $path")
        if (file.exists() && !overwrite) return fail(call, "409", "Duplicate", "The resource already exists")
        val bytes = call.receive<ByteArray>()
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        val body = buildJsonObject {
            put("Key", "$bucket/$path")
            put("Id", UUID.nameUUIDFromBytes("$bucket/$path".toByteArray()).toString())
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }

    private suspend fun download(call: RoutingCall, headOnly: Boolean = false) {
        if (!authorized(call)) return
        val path = pathOf(call)
        val file = fileOf(call.parameters["bucket"]!!, path)
        if (file == null || !file.isFile) return fail(call, "404", "not_found", "Object not found")
        // The type comes from the path's extension, so the Content-Type sent with the upload is
        // not kept, unlike Supabase Storage, which stores it with the object and returns it.
        val type = ContentType.defaultForFilePath(path)
        call.respondBytes(if (headOnly) ByteArray(0) else file.readBytes(), type, HttpStatusCode.OK)
    }

    private suspend fun remove(call: RoutingCall) {
        if (!authorized(call)) return
        val bucket = call.parameters["bucket"]!!
        val prefixes = try {
            Json.parseToJsonElement(call.receiveText()).jsonObject["prefixes"]!!.jsonArray.map { it.jsonPrimitive.content }
        } catch (_: Exception) { return fail(call, "400", "InvalidRequest", "body must have a prefixes array") }
        val removed = prefixes.mapNotNull { path ->
            fileOf(bucket, path)?.takeIf { it.isFile && it.delete() } ?: return@mapNotNull null
            buildJsonObject {
                put("name", path)
                put("bucket_id", bucket)
                put("id", UUID.nameUUIDFromBytes("$bucket/$path".toByteArray()).toString())
            }
        }
        call.respondText(JsonArray(removed).toString(), ContentType.Application.Json)
    }
}
