package com.dortano.offline.app

import com.dortano.core.common.AppPaths
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import standin.supabase.Seed
import standin.supabase.SupabaseStandIn

/**
 * The Supabase stand-in running in-process on a free port, seeded from stubs/, and the start's
 * graph pointed at it with its data in [dir].
 */
class StandInFixture(val dir: File, seed: Seed = defaultSeed) : AutoCloseable {
    val server = SupabaseStandIn(seed, File(dir, "storage"))
    val port = server.start()
    val graph = AppGraph(AppPaths("http://127.0.0.1:$port", seed.anonKey, File(dir, "data").path))
    val user = seed.users.first()

    suspend fun signIn(): Uuid = graph.signIn(user.email, user.password)

    override fun close() {
        graph.cacheDatabase.close()
        graph.persistentDatabase.close()
        server.stop()
    }

    companion object {
        val defaultSeed: Seed = Seed.load(File("stubs/standin/supabase/seed.json"))
    }
}

/** The first value of the flow that matches, failing after [seconds]. */
suspend fun <T> Flow<T>.await(seconds: Int = 20, predicate: (T) -> Boolean): T =
    withTimeout(seconds.seconds) { first(predicate) }
