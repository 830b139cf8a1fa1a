package com.dortano.core.model.till

import kotlinx.serialization.Serializable

/**
 * Whether one user holds the till's sessions or several users share them.
 */
@Serializable
enum class OwnershipMode { SINGLE_USER, SHARED }

@Serializable
enum class TillCountKind { OPENING, CLOSING }

/** Whether a movement puts cash into the drawer or takes it out. */
enum class MovementDirection { IN, OUT }

/**
 * Each type carries its direction, so the drawer balance adds IN movements and subtracts OUT ones.
 */
@Serializable
enum class TillMovementType(val direction: MovementDirection) {
    SALE(MovementDirection.IN),
    PAYOUT(MovementDirection.OUT),
    CASH_IN(MovementDirection.IN),
    CASH_OUT(MovementDirection.OUT),
}
