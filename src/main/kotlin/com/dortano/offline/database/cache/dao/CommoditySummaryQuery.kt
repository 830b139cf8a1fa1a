/*
 * Runs a prepared SQLite statement for commodity totals and turns each result row into a
 * CommoditySummary. Parameters are bound by position (account, range start, range end, then the
 * location twice), and rows are read by fixed column position, so the SQL passed in must match
 * both orders. The statement is closed in a finally block, also when a row fails to map and the
 * error propagates.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.data.reports.CommoditySummary
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Runs a commodity summary query bound to an account, a time range and an
 * optional location (bound to two parameters), mapping each row to a
 * [CommoditySummary].
 */
internal suspend fun ItemDaoImpl.queryCommoditySummaries(
    connection: SQLiteConnection,
    sql: String,
    accountUuid: Uuid,
    from: Instant,
    to: Instant,
    locationUuid: Uuid?,
): List<CommoditySummary> {
    val statement = connection.prepare(sql)
    try {
        // Each parameter is converted to text by converters, and a null conversion result is bound
        // as SQL NULL instead of text.
        val accountText = converters.modelIdToString(AccountId(accountUuid))
        if (accountText == null) {
            statement.bindNull(1)
        } else {
            statement.bindText(1, accountText)
        }
        val fromText = converters.instantToString(from)
        if (fromText == null) {
            statement.bindNull(2)
        } else {
            statement.bindText(2, fromText)
        }
        val toText = converters.instantToString(to)
        if (toText == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, toText)
        }
        // A null locationUuid gives null text, so both location slots are bound as NULL.
        val locationText = converters.modelIdToString(locationUuid?.let { LocationId(it) })
        if (locationText == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, locationText)
        }
        // The same location text is bound again at index 5, so the SQL must hold two placeholders
        // for it.
        if (locationText == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, locationText)
        }
        val results = mutableListOf<CommoditySummary>()
        while (statement.step()) {
            // Column 0 holds the net weight as a Long. A NULL there, or a null result from
            // longToWeight, throws, so the caller gets no partial list.
            val netWeight = if (statement.isNull(0)) null else statement.getLong(0)
            val weight: Weight = converters.longToWeight(netWeight)
                ?: error("Expected NON-NULL 'com.dortano.core.common.`value`.Weight', but it was NULL.")
            val amount = if (statement.isNull(1)) null else statement.getLong(1)
            val money: Money = converters.longToMoney(amount)
                ?: error("Expected NON-NULL 'com.dortano.core.common.`value`.Money', but it was NULL.")
            // Columns 2 and 3 are read as commodity id and name with no NULL check.
            results.add(
                CommoditySummary(
                    commodityId = statement.getText(2),
                    commodityName = statement.getText(3),
                    amount = money,
                    weight = weight,
                ),
            )
        }
        return results
    } finally {
        statement.close()
    }
}
