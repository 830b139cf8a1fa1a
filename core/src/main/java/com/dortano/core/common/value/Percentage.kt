package com.dortano.core.common.value

import kotlinx.serialization.Serializable

/**
 * Serialized as its bare Long. quantizedForStorage turns 12_345 into 12_300 and 12_350 into
 * 12_400, since Math.round takes 123.5 up.
 */
@Serializable
@JvmInline
value class Percentage(val value: Long) : Comparable<Percentage> {
    override fun compareTo(other: Percentage): Int = value.compareTo(other.value)

    /** Rounded to the hundredth of a percent the server keeps (values are ten-thousandths of a percent). */
    fun quantizedForStorage(): Percentage = Percentage(Math.round(value / 100.0) * 100)

    companion object {
        val MIN = Percentage(0)
        // At ten-thousandths of a percent, 1_000_000 is 100 percent.
        val MAX = Percentage(1_000_000)
    }
}
