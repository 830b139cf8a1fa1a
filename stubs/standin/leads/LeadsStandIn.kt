// Stand-in for the outside leads service (transaction reports and the do-not-buy list), which cannot be had here: for tests and local runs.
package standin.leads

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What the leads stand-in serves: leads by id, and the do-not-buy entries. */
@Serializable
data class LeadsSeed(val leads: List<JsonObject> = emptyList(), val doNotBuys: List<JsonObject> = emptyList()) {
    companion object {
        fun load(file: File): LeadsSeed = Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), file.readText())
    }
}

/**
 * A small leads service on 127.0.0.1: `GET /leads/{id}` (404 when unknown) and `GET /do-not-buys`
 * with `family_name`, `given_names` and `license_number`, giving the entries whose license number
 * matches, or whose family and given names both match (case aside).
 */
class LeadsStandIn(private val seed: LeadsSeed) {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the port actually bound. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        val s = embeddedServer(CIO, applicationEnvironment(), {
            connector { host = "127.0.0.1"; this.port = port }
            reuseAddress = true
        }) {
            routing {
                get("/leads/{id}") {
                    val lead = seed.leads.firstOrNull { it.text("id") == call.parameters["id"] }
                    if (lead == null) {
                        call.respondText("""{"message":"no such lead"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    } else {
                        call.respondText(lead.toString(), ContentType.Application.Json)
                    }
                }
                get("/do-not-buys") {
                    val query = call.request.queryParameters
                    val matches = seed.doNotBuys.filter { entry ->
                        val license = query["license_number"]
                        val byLicense = license != null && entry.text("license_number").equals(license, ignoreCase = true)
                        val family = query["family_name"]
                        val given = query["given_names"]
                        val byName = family != null && given != null &&
                            entry.text("family_name").equals(family, ignoreCase = true) &&
                            entry.text("given_names").equals(given, ignoreCase = true)
                        byLicense || byName
                    }
                    call.respondText(JsonArray(matches).toString(), ContentType.Application.Json)
                }
            }
        }
        s.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    @Synchronized
    fun stop() {
        server?.stop(gracePeriodMillis = 0, timeoutMillis = 1000)
        server = null
    }

    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
}

/** Args: [port] [seed file]; port 54322 and stubs/standin/leads/seed.json by default. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 54322
    val standIn = LeadsStandIn(LeadsSeed.load(File(args.getOrNull(1) ?: "stubs/standin/leads/seed.json")))
    println("Leads stand-in on http://127.0.0.1:${standIn.start(port)}")
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop(); done.countDown() })
    done.await()
}
