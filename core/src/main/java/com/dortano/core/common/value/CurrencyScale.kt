package com.dortano.core.common.value

import io.fluidsonic.currency.Currency

/** How many decimals a currency's minor unit has (cents: 2). */
object CurrencyScale {
    /**
     * Codes listed here override the default of 2: JPY gives 0 and KWD gives 3.
     */
    private val zeroDecimal = setOf("JPY", "KRW", "CLP", "ISK", "VND", "XAF", "XOF")
    private val threeDecimal = setOf("BHD", "JOD", "KWD", "OMR", "TND")

    fun scaleFor(currency: Currency): Int = when (currency.code) {
        in zeroDecimal -> 0
        in threeDecimal -> 3
        else -> 2
    }
}
