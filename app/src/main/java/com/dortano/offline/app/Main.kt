package com.dortano.offline.app

import androidx.room3.useWriterConnection
import co.touchlab.kermit.Logger
import com.dortano.core.common.AppPaths
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

private val logger = Logger.withTag("Main")

/**
 * Starts the back end: `main [settings.properties]`. Settings: data.dir (where the databases are
 * kept), supabase.url and supabase.key. Runs until stopped.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val settings = Settings.load(File(args.firstOrNull() ?: "backend.properties"))
    val graph = AppGraph(
        AppPaths(
            supabaseUrl = settings["supabase.url"] ?: "",
            anonKey = settings["supabase.key"] ?: "",
            dataDir = settings.require("data.dir"),
        ),
    )
    graph.cacheDatabase.useWriterConnection { }
    graph.persistentDatabase.useWriterConnection { }
    logger.i { "Opened cache.db and persistent.db in ${graph.appPaths.dataDirectory()}" }
    awaitCancellation()
}
