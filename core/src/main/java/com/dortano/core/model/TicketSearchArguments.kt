package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import kotlinx.datetime.LocalDate

/** What a ticket search asks for; a null field sets no condition. */
data class TicketSearchArguments(
    val text: String = "",
    val status: TicketStatus? = null,
    val minTicketAmount: Money? = null,
    val maxTicketAmount: Money? = null,
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val commodityId: CommodityId? = null,
    val categoryId: CategoryId? = null,
    val minGross: Weight? = null,
    val maxGross: Weight? = null,
    val minNet: Weight? = null,
    val maxNet: Weight? = null,
    val minAmount: Money? = null,
    val maxAmount: Money? = null,
    val sortBy: TicketSort = TicketSort.DATE_NEWEST,
)
