package com.dortano.core.model

import com.dortano.core.common.value.CurrencyScale
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.weight.PricingUnit
import io.fluidsonic.currency.Currency
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * One line of a ticket. Weights and prices are in ten-thousandths (weights in pounds, prices per
 * [priceUnit]), contamination in ten-thousandths of a percent, money in the currency's minor unit;
 * [net] is the weight deducted before pricing.
 */
data class Item(
    val id: Uuid,
    val ticketId: TicketId,
    val commodityId: CommodityId?,
    val commodityAccountId: CommodityId?,
    val commodityName: String?,
    val type: ItemType,
    val createdAt: Instant,
    val createdById: UserId,
    val gross: Weight?,
    val tare: Weight?,
    val net: Weight?,
    val contamination: Percentage?,
    val price: Price?,
    val priceCurrency: Currency,
    val priceUnit: PricingUnit?,
    val amount: Money,
    val charge: Money?,
    val notes: String?,
    val pictures: List<Picture>,
    val isManualPrice: Boolean,
) {
    /** The net weight: gross less tare and deduction, missing ones counting as zero. */
    val weight: Weight get() = (gross ?: Weight.ZERO) - (tare ?: Weight.ZERO) - (net ?: Weight.ZERO)

    /** The amount the item's weights, contamination, price and charge come to. */
    fun calculateAmount(): Money = computeAmount(
        gross, tare, net, contamination, price, priceUnit ?: error("Pricing unit not set"), charge,
        CurrencyScale.scaleFor(priceCurrency),
    )

    /** The amount, in minor units, with one of the inputs replaced. */
    fun calculateTotal(
        grossWeight: Weight? = gross,
        tareWeight: Weight? = tare,
        price: Price? = this.price,
        pricingUnit: PricingUnit? = priceUnit,
    ): Long = computeAmount(
        grossWeight, tareWeight, net, contamination, price, pricingUnit ?: error("Pricing unit not set"), charge,
        CurrencyScale.scaleFor(priceCurrency),
    ).value

    /** The amount, in minor units, with the deduction [weight] or the contamination [percentage] replaced. */
    fun fingerprint(weight: Weight? = net, percentage: Percentage? = contamination): Long = computeAmount(
        gross, tare, weight, percentage, price, priceUnit ?: error("Pricing unit not set"), charge,
        CurrencyScale.scaleFor(priceCurrency),
    ).value

    companion object {
        /**
         * The fixed-point factor of weights and prices: 10_000 stands for 1.
         */
        private const val FIXED = 10_000L
        private const val POUNDS_PER_TON = 2_000L
        /**
         * The exact international pound in kilograms. Built from a string so BigDecimal holds it
         * with no binary rounding.
         */
        private val KILOGRAMS_PER_POUND = BigDecimal("0.45359237")

        /**
         * Net weight (gross less tare and deduction, missing ones 0) less its contamination share,
         * in the pricing unit, times the price, rounded half up to the currency's [scale], plus the
         * charge. No price gives 0 before the charge. Throws ArithmeticException when the result does
         * not fit a Long.
         */
        fun computeAmount(
            gross: Weight?,
            tare: Weight?,
            deduction: Weight?,
            contamination: Percentage?,
            price: Price?,
            pricingUnit: PricingUnit,
            charge: Money?,
            scale: Int,
        ): Money {
            // Weights are in ten-thousandths of a pound. For example, gross 15_000_000 less tare
            // 5_000_000 gives 1000 lb. Dividing by a power of ten always terminates, so this never
            // throws.
            val net = BigDecimal.valueOf((gross?.value ?: 0) - (tare?.value ?: 0) - (deduction?.value ?: 0))
                .divide(BigDecimal.valueOf(FIXED))
            // Contamination is in ten-thousandths of a percent, so moving the point six places
            // gives a fraction. For example, 25_000 is 2.5%, which is 0.025, so 1000 lb becomes
            // 975 lb.
            val clean = net * (BigDecimal.ONE - BigDecimal.valueOf(contamination?.value ?: 0).movePointLeft(6))
            val units = when (pricingUnit) {
                PricingUnit.POUND, PricingUnit.EACH -> clean
                // Pounds become kilograms, so the price applies per kilogram: 975 lb is about
                // 442.25 kg.
                PricingUnit.KILOGRAM -> clean * KILOGRAMS_PER_POUND
                // 2000 has only 2 and 5 as factors, so this division terminates without a
                // MathContext: 975 lb is 0.4875 ton.
                PricingUnit.TON -> clean.divide(BigDecimal.valueOf(POUNDS_PER_TON))
            }
            // A price of 12_500 is 1.25 per unit, so 975 units come to 1218.75.
            val value = units * BigDecimal.valueOf(price?.value ?: 0).divide(BigDecimal.valueOf(FIXED))
            // At scale 2, 1218.75 becomes 121875 minor units. After setScale and the point shift
            // nothing fractional is left, so longValueExact throws only when the value overflows a
            // Long.
            val minor = value.setScale(scale, RoundingMode.HALF_UP).movePointRight(scale).longValueExact()
            // Overflow when adding the charge throws rather than wrapping around.
            return Money(Math.addExact(minor, charge?.value ?: 0))
        }
    }
}
