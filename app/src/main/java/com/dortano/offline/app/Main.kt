package com.dortano.offline.app

import androidx.room3.useWriterConnection
import co.touchlab.kermit.Logger
import com.dortano.core.common.AppPaths
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private val logger = Logger.withTag("Main")

/**
 * Starts the back end: `main [settings.properties]`. Settings: data.dir (where the databases are
 * kept), supabase.url and supabase.key, and the email and password to sign in with. Opens the
 * databases, signs in, then keeps the cache in step with the server and sends the local changes
 * until stopped.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val settings = Settings.load(File(args.firstOrNull() ?: "backend.properties"))
    val graph = AppGraph(
        AppPaths(
            supabaseUrl = settings.require("supabase.url"),
            anonKey = settings.require("supabase.key"),
            dataDir = settings.require("data.dir"),
        ),
    )
    // An empty writer block forces each database open now, before any network work.
    graph.cacheDatabase.useWriterConnection { }
    graph.persistentDatabase.useWriterConnection { }
    logger.i { "Opened cache.db and persistent.db in ${graph.appPaths.dataDirectory()}" }
    val accountId = graph.signIn(settings.require("email"), settings.require("password"))
    logger.i { "Signed in to ${graph.appPaths.supabaseUrl}, account $accountId" }
    launch { graph.networkMonitor.monitorNetwork() }
    // The connection counts as online at once instead of waiting for monitorNetwork's first check.
    graph.networkMonitor.markOnline()
    launch {
        graph.subscriptionManager.subscribe(accountId) { logger.e { "Server refused a sync: ${it.resolve()}" } }
    }
    // The device id is new on every start, so each restart runs as a different device.
    launch { graph.changeRepository.watchChanges(accountId, deviceId = Uuid.random()) }
    awaitCancellation()
}
