/*
 * Runs a prepared report statement and maps each row to a ReportEntry. Commodity, range start,
 * range end and the location (twice) are bound by position, and result columns are read by
 * position. The statement is closed in finally, also on a mapping error.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.common.value.Money
import com.dortano.core.data.reports.ReportEntry
import com.dortano.core.model.CommodityId
import com.dortano.core.model.LocationId
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Runs a report query bound to a commodity, a time range and an optional
 * location (bound to two parameters), mapping each row to a [ReportEntry].
 */
internal suspend fun ItemDaoImpl.queryReportEntries(
    connection: SQLiteConnection,
    sql: String,
    commodityUuid: Uuid,
    from: Instant,
    to: Instant,
    locationUuid: Uuid?,
): List<ReportEntry> {
    val statement = connection.prepare(sql)
    try {
        // Parameters that convert to null are bound as SQL NULL, so a null locationUuid leaves
        // both index 4 and index 5 NULL.
        val commodityText = converters.modelIdToString(CommodityId(commodityUuid))
        if (commodityText == null) statement.bindNull(1) else statement.bindText(1, commodityText)
        val fromText = converters.instantToString(from)
        if (fromText == null) statement.bindNull(2) else statement.bindText(2, fromText)
        val toText = converters.instantToString(to)
        if (toText == null) statement.bindNull(3) else statement.bindText(3, toText)
        val locationText = converters.modelIdToString(locationUuid?.let { LocationId(it) })
        if (locationText == null) statement.bindNull(4) else statement.bindText(4, locationText)
        if (locationText == null) statement.bindNull(5) else statement.bindText(5, locationText)
        val results = mutableListOf<ReportEntry>()
        while (statement.step()) {
            // Column 0 is the money amount. A NULL column or a null result from longToMoney
            // throws, discarding the rows read so far.
            val amount = if (statement.isNull(0)) null else statement.getLong(0)
            val money: Money = converters.longToMoney(amount)
                ?: error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
            // The constructor receives column 2 first and column 1 second. toInt keeps only the
            // low 32 bits of each Long.
            results.add(
                ReportEntry(
                    statement.getLong(2).toInt(),
                    statement.getLong(1).toInt(),
                    money,
                ),
            )
        }
        return results
    } finally {
        statement.close()
    }
}
