package com.dortano.core.common.util

import java.io.File

/**
 * This holds no state, and its one helper touches nothing on disk.
 */
object FileUtils {
    /** The folder at [path]; the caller creates it with `mkdirs()`. */
    fun ensureDirectory(path: String): File = File(path)
}
