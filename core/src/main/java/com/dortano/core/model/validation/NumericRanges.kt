package com.dortano.core.model.validation

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import kotlin.math.absoluteValue

/**
 * The ranges the server's numeric columns hold: weights numeric(15,4) and prices numeric(13,4),
 * both kept here as ten-thousandths.
 */
object NumericRanges {
    /**
     * numeric(15,4) keeps 11 digits before the point, so the limit is 10^11 whole units, or 10^15
     * ten-thousandths.
     */
    private const val WEIGHT_LIMIT = 1_000_000_000_000_000L // 10^15
    /**
     * numeric(13,4) keeps 9 digits before the point, so the limit is 10^9 whole units.
     */
    private const val PRICE_LIMIT = 10_000_000_000_000L // 10^13

    fun isValidWeight(weight: Weight): Boolean = weight.value.absoluteValue < WEIGHT_LIMIT

    fun isValidPrice(price: Price): Boolean = price.value.absoluteValue < PRICE_LIMIT

    /** Whether [money], in minor units of a currency with [scale] decimals, fits numeric(13, scale). */
    fun fits(money: Money?, scale: Int): Boolean =
        money == null || money.value.absoluteValue < PRICE_LIMIT / 10_000 * pow10(scale)

    /**
     * Example: with scale 2, fits allows values below 10^9 × 100 = 10^11 minor units. An n of zero
     * or less gives 1.
     */
    private fun pow10(n: Int): Long = (1..n).fold(1L) { acc, _ -> acc * 10 }
}
