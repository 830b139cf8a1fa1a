/*
 * Looks up the price that applies to one commodity in one price list at a given instant and
 * weight. It binds five parameters in a fixed order and reads only the first result row.
 * Identifiers and the instant are bound as text and the weight as a long, each through the shared
 * converters, with SQL NULL whenever a converter yields null.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceSnapshot
import kotlin.time.Instant

/**
 * Binds the [CommodityId], [PriceListId], effective date and the
 * [weight] (twice) and reads the first row as a [PriceSnapshot].
 * Returns null if there is no row.
 */
internal class PriceSnapshotQuery(
    private val sql: String,
    private val queries: PriceListCacheQueries,
    private val commodityId: CommodityId,
    private val priceListId: PriceListId,
    private val effectiveDate: Instant,
    private val weight: Weight,
) : suspend (SQLiteConnection) -> PriceSnapshot? {
    override suspend operator fun invoke(connection: SQLiteConnection): PriceSnapshot? {
        val statement = connection.prepare(sql)
        try {
            val commodityIdText = queries.converters.modelIdToString(commodityId)
            if (commodityIdText == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, commodityIdText)
            }
            val priceListIdText = queries.converters.modelIdToString(priceListId)
            if (priceListIdText == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, priceListIdText)
            }
            val effectiveDateText = queries.converters.instantToString(effectiveDate)
            if (effectiveDateText == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, effectiveDateText)
            }
            val weightValue = queries.converters.weightToLong(weight)
            if (weightValue == null) {
                statement.bindNull(4)
            } else {
                statement.bindLong(4, weightValue)
            }
            // The weight fills both placeholders 4 and 5. It is converted separately each time but
            // from the same value, so both placeholders get the same number.
            val weightValueAgain = queries.converters.weightToLong(weight)
            if (weightValueAgain == null) {
                statement.bindNull(5)
            } else {
                statement.bindLong(5, weightValueAgain)
            }
            // Only the first row is read; any later rows are left unread before the statement is
            // closed.
            return if (statement.step()) {
                // The price is kept as raw text with no conversion. A null pricing unit, or one
                // the converter maps to null, throws an IllegalStateException instead of returning
                // a snapshot.
                val price = statement.getText(0)
                val pricingUnitText = if (statement.isNull(1)) null else statement.getText(1)
                val pricingUnit = queries.converters.stringToPricingUnit(pricingUnitText)
                    ?: error("Expected NON-NULL 'com.dortano.core.model.weight.PricingUnit', but it was NULL.")
                PriceSnapshot(
                    price = price,
                    pricingUnit = pricingUnit,
                )
            } else {
                null
            }
        } finally {
            statement.close()
        }
    }
}
