/*
 * Bundles fetched data of any type with an optional time, an optional id and a row count.
 */
package com.dortano.offline.data.fetch

import kotlin.time.Instant

internal data class FetchResult<T>(
    val data: T,
    val mostRecentTime: Instant?,
    val mostRecentId: Any?,
    val rowCount: Int,
)
