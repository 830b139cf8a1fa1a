// Stand-in for the Supabase server used by the back end's tests and local runs: the server, its in-process API and main.
package standin.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/**
 * A small Supabase server (auth, rest, storage, realtime) on 127.0.0.1, computed from [seed] and files under [storageDir].
 * The tables live in this object, so they survive [stop] and a later [start].
 */
class SupabaseStandIn(private val seed: Seed, private val storageDir: File) {
    private val tables = Tables(seed.tables)
    private val auth = AuthService(seed)
    private val rest = Rest(tables, auth)
    private val storage = Storage(storageDir, auth)
    private val realtime = Realtime(tables)
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** The port bound by the last [start], or 0. */
    @Volatile var port: Int = 0
        private set

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the port actually bound. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started on port ${this.port}" }
        storageDir.mkdirs()
        val s = embeddedServer(CIO, applicationEnvironment(), {
            connector { host = "127.0.0.1"; this.port = port }
            reuseAddress = true
        }) { module() }
        s.start(wait = false)
        val bound = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
        this.port = bound
        auth.issuer = "http://127.0.0.1:$bound/auth/v1"
        return bound
    }

    /** Stops serving; open connections are dropped. The data stays. */
    @Synchronized
    fun stop() {
        val s = server ?: return
        realtime.closeAll()
        s.stop(gracePeriodMillis = 0, timeoutMillis = 1000)
        server = null
    }

    /** Adds an empty table (no-op if it exists). */
    fun createTable(name: String) = tables.create(name)

    /** A snapshot of a table's rows, in insertion order. */
    fun rows(table: String): List<JsonObject> = tables.rows(table)

    /** Inserts one row as POST /rest/v1 would (id, created_at, modified_at, realtime push); returns the stored row. */
    fun insert(table: String, row: JsonObject): JsonObject = tables.insert(table, listOf(row)).single()

    /** Merges [changes] into the row with [id] as PATCH would; throws if there is no such row. */
    fun update(table: String, id: String, changes: JsonObject) {
        val done = tables.update(table, Leaf("id", false, "eq", id), changes)
        if (done.isEmpty()) throw NoSuchElementException("no row with id $id in $table")
    }

    private fun Application.module() {
        install(WebSockets)
        intercept(ApplicationCallPipeline.Plugins) {
            val key = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
            // Only the anon key gets through here. The Supabase gateway also accepts the service
            // role key.
            if (key != seed.anonKey) {
                val message = if (key == null) "No API key found in request" else "Invalid API key"
                call.respondText("""{"message":"$message"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                finish()
            }
        }
        routing {
            auth.routes(this)
            rest.routes(this)
            storage.routes(this)
            realtime.routes(this)
        }
    }
}

/** Where main looks for the seed when neither an argument nor STANDIN_SEED names one (relative to the working directory). */
var defaultSeedPath: String = System.getProperty("standin.seed", "stubs/standin/supabase/seed.json")

/** Args: [port] [seed file]. Env: STANDIN_PORT, STANDIN_SEED, STANDIN_STORAGE. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("STANDIN_PORT"))?.toInt() ?: 54321
    val named = args.getOrNull(1) ?: System.getenv("STANDIN_SEED")
    val seed = when {
        named != null -> Seed.load(File(named))
        File(defaultSeedPath).isFile -> Seed.load(File(defaultSeedPath))
        else -> Seed.bundled() ?: error("no seed: pass a seed file or set STANDIN_SEED")
    }
    val storageDir = System.getenv("STANDIN_STORAGE")?.let(::File) ?: Files.createTempDirectory("supabase-standin").toFile()
    val standIn = SupabaseStandIn(seed, storageDir)
    val bound = standIn.start(port)
    println("Supabase stand-in on http://127.0.0.1:$bound")
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop(); done.countDown() })
    done.await()
}
