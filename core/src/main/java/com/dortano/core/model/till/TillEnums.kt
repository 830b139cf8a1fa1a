package com.dortano.core.model.till

import kotlinx.serialization.Serializable

@Serializable
enum class OwnershipMode { SINGLE_USER, SHARED }

@Serializable
enum class TillCountKind { OPENING, CLOSING }

@Serializable
enum class TillMovementType { SALE, PAYOUT, CASH_IN, CASH_OUT }
