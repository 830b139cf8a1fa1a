package com.dortano.offline.app

import com.dortano.core.common.AppPaths
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import standin.supabase.Seed
import standin.supabase.SupabaseStandIn

/**
 * The Supabase stand-in running in-process on a free port, seeded from stubs/, and the start's
 * graph pointed at it with its data in [dir].
 */
class StandInFixture(val dir: File, seed: Seed = defaultSeed) : AutoCloseable {
    val server = SupabaseStandIn(seed, File(dir, "storage"))
    /**
     * The graph is built after start() because its URL needs the port the server picked.
     */
    val port = server.start()
    val graph = AppGraph(AppPaths("http://127.0.0.1:$port", seed.anonKey, File(dir, "data").path))
    val user = seed.users.first()

    suspend fun signIn(): Uuid = graph.signIn(user.email, user.password)

    /** Sends the account's queued changes, as the start does, until the server has taken them all. */
    suspend fun sendAll(account: Uuid) = coroutineScope {
        // The sender runs in this scope's child, so cancelling it below lets coroutineScope
        // return.
        val sender = startSending(this@StandInFixture, account)
        // Waits up to 40 seconds, twice the default, for the queue of changes to empty.
        graph.changeRepository.observeChanges(account).await(40) { it.isEmpty() }
        sender.cancelAndJoin()
    }

    /** The server's row of [table] with this id. */
    fun serverRow(table: String, id: Any?): JsonObject = server.rows(table).single { it["id"]!!.jsonPrimitive.content == id.toString() }

    override fun close() {
        graph.cacheDatabase.close()
        graph.persistentDatabase.close()
        server.stop()
    }

    companion object {
        /**
         * A relative path, so the tests must run with the project root as working directory.
         */
        val defaultSeed: Seed = Seed.load(File("stubs/standin/supabase/seed.json"))
    }
}

/** Runs the network monitor and the change sender for [account], as the start does. */
fun CoroutineScope.startSending(fx: StandInFixture, account: Uuid): Job = launch(Dispatchers.IO) {
    // The monitor runs as a child, so cancelling the returned Job stops it along with
    // watchChanges.
    launch { fx.graph.networkMonitor.monitorNetwork() }
    fx.graph.networkMonitor.markOnline()
    fx.graph.changeRepository.watchChanges(account, Uuid.random())
}

/** A column's value as text, null when it is null. */
fun JsonObject.text(column: String): String? = (this[column] as? JsonPrimitive)?.takeIf { it != JsonNull }?.content

/** The first value of the flow that matches, failing after [seconds]. */
suspend fun <T> Flow<T>.await(seconds: Int = 20, predicate: (T) -> Boolean): T =
    withTimeout(seconds.seconds) { first(predicate) }
