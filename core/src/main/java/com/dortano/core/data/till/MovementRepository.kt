package com.dortano.core.data.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.TillMovement
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Cash movements of till sessions, recorded locally and queued for the server. */
interface MovementRepository {
    /**
     * Keyed by TillSessionId, as recordMovement is, rather than by a plain Uuid.
     */
    fun observeMovements(sessionId: TillSessionId): Flow<List<TillMovement>>

    /**
     * The balance comes as Money, while movements are recorded in minor units as the Long
     * amountMinor.
     */
    fun observeBalance(sessionId: TillSessionId): Flow<Money>

    /** The newest movement recorded for the ticket [id], or null. */
    suspend fun getMovement(id: Uuid): TillMovement?

    /** [tillId] is the account the till belongs to; [referenceId] the ticket the movement is for. */
    suspend fun recordMovement(
        tillId: Uuid,
        sessionId: TillSessionId,
        stationId: Uuid,
        cashierId: Uuid,
        type: TillMovementType,
        amountMinor: Long,
        referenceId: Uuid?,
        note: String?,
    ): SyncOutcome<MovementResult>
}

/** A recorded movement and the warning its balance gives, if any. */
data class MovementResult(val movement: TillMovement, val warning: BalanceWarning?)

/** The drawer's balance after a payout: below zero, or at or below the station's threshold. */
enum class BalanceWarning { Insufficient, Low }
