package com.dortano.core.data.reports

/*
 * The item reports' rows under the names the item repository gives them: monthly amounts (by
 * account, commodity or category), monthly weights, and the commodity totals.
 */

typealias CommodityReportRow = MonthlyAmount

/**
 * Ticket rows are monthly weights, whereas commodity rows are monthly amounts.
 */
typealias TicketReportRow = MonthlyWeight

typealias TotalReportRow = CommoditySummary
