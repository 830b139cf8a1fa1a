/*
 * Enumerates two upload lanes, Changes and Pictures, for telling uploads apart.
 */
package com.dortano.offline.data

enum class UploadLane {
    Changes,
    Pictures,
}
