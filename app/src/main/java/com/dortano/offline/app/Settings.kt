package com.dortano.offline.app

import java.io.File
import java.util.Properties

/**
 * The start's settings: each key is read from the properties file, else from the environment
 * variable of the same name in upper case with dots as underscores (data.dir -> DATA_DIR).
 */
class Settings(private val properties: Properties) {
    /**
     * A file value wins even when blank; supabase.key falls back to SUPABASE_KEY only when the
     * file lacks the key.
     */
    operator fun get(key: String): String? =
        properties.getProperty(key) ?: System.getenv(key.uppercase().replace('.', '_'))

    fun require(key: String): String = get(key) ?: error("Setting '$key' is missing")

    companion object {
        /** Reads [file] when it exists; the environment alone otherwise. */
        fun load(file: File?): Settings = Settings(
            Properties().apply { if (file != null && file.exists()) file.reader().use { load(it) } },
        )
    }
}
