/*
 * Reports whether the path held by a file key exists on the local file system.
 */
package com.dortano.core.storage

import com.dortano.core.model.FileKey
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** The files on this machine. */
class FileStorage {
    fun exists(key: FileKey): Boolean = SystemFileSystem.exists(Path(key.path))
}
