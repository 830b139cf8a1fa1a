package com.dortano.core.data.reports

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight

/** One commodity's totals over a period. */
data class CommoditySummary(
    val commodityId: String,
    val commodityName: String,
    val amount: Money,
    val weight: Weight,
)

/** A total for one month of one year. */
typealias ReportEntry = MonthlyAmount

/** The amount taken in one month of one year. */
data class MonthlyAmount(val year: Int, val month: Int, val amount: Money)

/** The net weight taken in one month of one year. */
data class MonthlyWeight(val year: Int, val month: Int, val weight: Weight)
