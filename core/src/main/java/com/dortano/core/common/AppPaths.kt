package com.dortano.core.common

import kotlinx.io.files.Path

/**
 * Where the back end talks to and keeps its files: the Supabase project's URL and anon key, the
 * data folder that holds the databases and the cache folder that holds downloaded pictures.
 */
class AppPaths(
    val supabaseUrl: String,
    val anonKey: String,
    private val dataDir: String,
    private val cacheDir: String = Path(dataDir, "cache").toString(),
) {
    fun dataDirectory(): String = dataDir

    /**
     * By default this is the cache folder under dataDir, so data.dir /data gives /data/cache.
     */
    fun getCacheDirectory(): Path = Path(cacheDir)
}
