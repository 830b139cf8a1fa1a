package com.dortano.core.model.price

import com.dortano.core.common.value.PriceVariableValue
import kotlin.time.Instant

/** A named value price formulas use (a market price, say), in effect from [effectiveDate]. */
data class PriceVariable(
    val id: PriceVariableId,
    val name: String,
    val value: PriceVariableValue,
    val description: String,
    val effectiveDate: Instant,
)

/**
 * A price variable as the app saves it: in effect now when [effectiveNow], else from
 * [effectiveDate]. The server keeps the account and the creation time.
 */
data class PriceVariableSave(
    val id: PriceVariableId,
    val name: String,
    val value: PriceVariableValue,
    val effectiveNow: Boolean,
    val effectiveDate: Instant? = null,
    val description: String = "",
)
