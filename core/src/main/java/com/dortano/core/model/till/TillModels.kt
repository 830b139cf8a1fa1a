package com.dortano.core.model.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/** A till: where a drawer of cash is kept, with the balance below which a payout warns. */
data class TillStation(
    val id: TillStationId,
    val accountId: AccountId,
    val locationId: LocationId?,
    val name: String,
    val ownershipMode: OwnershipMode,
    val opensDrawer: Boolean,
    val lowBalanceThreshold: Money?,
    val isActive: Boolean,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
)

/** This device's binding to a till station; a set [deletedAt] ends it. */
data class StationBinding(
    val id: DeviceStationBindingId,
    val accountId: AccountId,
    val deviceId: DeviceId,
    val stationId: TillStationId,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
)

/** A till session, from opening with its float to closing with the cash counted, expected and the variance. */
data class TillSession(
    val id: TillSessionId,
    val accountId: AccountId,
    val stationId: TillStationId,
    val userId: UserId?,
    val openedBy: UserId,
    val closedBy: UserId?,
    val openingFloat: Money,
    val closingActual: Money?,
    val closingExpected: Money?,
    val variance: Money?,
    val openedAt: Instant,
    val closedAt: Instant?,
    val note: String?,
)

/** Cash put into or taken out of a session's drawer. */
data class TillMovement(
    val id: TillMovementId,
    val accountId: AccountId,
    val sessionId: TillSessionId,
    val userId: UserId,
    val type: TillMovementType,
    val amount: Money,
    val ticketId: TicketId?,
    val note: String?,
    val createdAt: Instant,
) {
    /**
     * Taken from the type, so a movement's direction always agrees with its type.
     */
    val direction: MovementDirection get() = type.direction
}

/** Counted cash: denominations as keys (their value in minor units, "2000" for a 20.00 note), counts as values. */
object CashCount {
    /**
     * Example: {"2000": 3, "500": 2} gives 2000 × 3 + 500 × 2 = 7000 minor units. An empty map
     * gives zero. A key that is not a whole number throws NumberFormatException.
     */
    fun totalOf(countsByDenomination: Map<String, Int>): Money =
        Money(countsByDenomination.entries.sumOf { (denomination, count) -> denomination.toLong() * count })
}
