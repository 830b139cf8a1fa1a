/*
 * Accumulates per-table batch, row and duration counters in one process-wide map, and every method
 * reads or changes that map only while holding a single mutex, so concurrent coroutines serialize.
 * recordBatch adds to all four counters, while recordSave adds only save time. logSummary renders
 * everything gathered so far as one sorted text table. Counters keep growing until reportAndReset
 * clears them, so each summary covers everything recorded since the last reset.
 */
package com.dortano.offline.data

import co.touchlab.kermit.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration

/**
 * Initial-sync telemetry: per-table batch, row and timing counters, logged as one
 * aggregated report.
 */
internal object SyncTelemetry {
    private val log = Logger.withTag("SyncTelemetry")
    private val mutex = Mutex()
    /**
     * Keyed by table name; an entry is created with zeroed counters the first time a table is
     * recorded and lasts until reportAndReset.
     */
    private val statsByTable = mutableMapOf<String, TableStats>()

    suspend fun recordBatch(
        table: String,
        rows: Int,
        nativeWall: Duration,
        savePhase: Duration,
    ) {
        // The counters are shared process-wide, so every update goes through the mutex.
        mutex.withLock {
            val stats = statsByTable.getOrPut(table) { TableStats() }
            stats.batches += 1
            stats.rows += rows
            stats.netDecode += nativeWall
            stats.save += savePhase
        }
    }

    /**
     * Record a one-shot save for [table]; only its save time is added.
     */
    suspend fun recordSave(table: String, duration: Duration) {
        mutex.withLock {
            val stats = statsByTable.getOrPut(table) { TableStats() }
            stats.save += duration
        }
    }

    suspend fun logSummary(totalWall: Duration) {
        mutex.withLock {
            // Tables are ordered by netDecode plus save, largest first: for example, 2s+1s=3s
            // sorts before 0.5s+2s=2.5s; equal totals keep insertion order because sortedWith is
            // stable.
            val sorted = statsByTable.entries.sortedWith(compareByDescending { it.value.netDecode + it.value.save })
            val sb = StringBuilder()
            sb.appendLine("=== Initial sync telemetry ===")
            sb.appendLine("total wall clock: $totalWall")
            sb.appendLine("per-table (sorted by total):")
            // Header widths match the row padding below so the columns line up; longer values are
            // not cut and push later columns right.
            sb.appendLine(
                "  " + "table".padEnd(28) +
                    " " + "batches".padStart(7) +
                    " " + "rows".padStart(7) +
                    "  " + "net+decode".padStart(12) +
                    "  " + "save".padStart(12) +
                    "  " + "total".padStart(12),
            )
            for ((table, stats) in sorted) {
                val total = stats.netDecode + stats.save
                sb.appendLine(
                    "  " + table.padEnd(28) +
                        " " + stats.batches.toString().padStart(7) +
                        " " + stats.rows.toString().padStart(7) +
                        "  " + stats.netDecode.toString().padStart(12) +
                        "  " + stats.save.toString().padStart(12) +
                        "  " + total.toString().padStart(12),
                )
            }
            // The whole report is sent as one info-level message rather than one message per
            // table.
            log.i(sb.toString())
        }
    }

    /**
     * Reset all counters without logging.
     */
    suspend fun reportAndReset() {
        mutex.withLock { statsByTable.clear() }
    }

    /**
     * Holds plain mutable fields with no locking of its own; SyncTelemetry changes them only while
     * holding its mutex.
     */
    class TableStats {
        var batches: Int = 0
        var rows: Int = 0
        var netDecode: Duration = Duration.ZERO
        var save: Duration = Duration.ZERO
    }
}
