package com.dortano.offline.flow

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.coroutines.flow.FlowCollector

/** Defaults nullable BigDecimals to zero.
 * @param collector The flow collector to collect the results.
 * @property collector the flow collector which consumes the resulting BigDecimal */
class NullDecimalDefaulterAlt(
    private val collector: FlowCollector<BigDecimal>
) : FlowCollector<BigDecimal?> {
    /**
     * Null becomes BigDecimal.ZERO, so the collector can't tell a missing value from a stored
     * zero.
     */
    override suspend fun emit(value: BigDecimal?) {
        collector.emit(value ?: BigDecimal.ZERO)
    }
}
