/*
 * Durations for health probing: the wait between failed probes and each probe's timeout.
 */
package com.dortano.offline.data

import kotlin.time.Duration.Companion.seconds

object NetworkTimeouts {
    val retryDelay = 1.seconds
    val timeout = 10.seconds
}
