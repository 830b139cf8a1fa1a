/*
 * Records till movements in the local cache and exposes per-session movement and balance streams,
 * both built on the same session query of the movement DAO. Recording builds one entity, passes
 * its generated id and timestamp into the change record, then inserts the row, all under
 * NonCancellable so a cancelled caller cannot stop the sequence partway. Only after the insert
 * does it compute an optional balance warning from the session balance and the station's
 * threshold.
 */
package com.dortano.offline.data.till

import co.touchlab.kermit.Logger

import com.dortano.core.common.value.Money
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.till.BalanceWarning
import com.dortano.core.data.till.MovementRepository
import com.dortano.core.data.till.MovementResult
import com.dortano.core.model.AccountId
import com.dortano.core.model.Change
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.MovementDirection
import com.dortano.core.model.till.TillMovement
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.offline.database.cache.dao.TillMovementDao
import com.dortano.offline.database.cache.dao.TillStationDao
import com.dortano.offline.database.cache.model.TillMovementEntity

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Offline till movements. Recording stamps an id + timestamp, hands the
 * [Change.RecordTillMovement] to the [ChangeRecorder], and appends the row locally.
 *
 * The OUT balance warning is a pure read of the station's threshold. [observeBalance] gives the session's
 * balance; the warning fires only when the threshold is set (>0) and the balance has dropped to it or below.
 */
class TillMovementRepository(
    private val movementDao: TillMovementDao,
    private val stationDao: TillStationDao,
    private val changeWriter: ChangeRecorder,
) : MovementRepository {

    private val logger = Logger.withTag("OfflineTillMovementRepository")

    /**
     * The `!!` throws if the session id has no uuid, and the same applies to observeBalance.
     */
    override fun observeMovements(sessionId: TillSessionId): Flow<List<TillMovement>> =
        MovementListFlow(movementDao.observeBySession(sessionId.uuid!!))

    override fun observeBalance(sessionId: TillSessionId): Flow<Money> =
        BalanceFlow(movementDao.observeBySession(sessionId.uuid!!))

    /**
     * The lookup goes through the DAO's ticket-id query and returns null when no row matches.
     */
    override suspend fun getMovement(id: Uuid): TillMovement? = movementDao.getByTicketId(id)?.toModel()

    override suspend fun recordMovement(
        tillId: Uuid,
        sessionId: TillSessionId,
        stationId: Uuid,
        cashierId: Uuid,
        type: TillMovementType,
        amountMinor: Long,
        referenceId: Uuid?,
        note: String?,
    ): SyncOutcome<MovementResult> = withContext(NonCancellable) {
        // The id and createdAt are generated once here and reused in the change below, so the
        // local row and the recorded change share both values.
        val entity = TillMovementEntity(
            id = TillMovementId(),
            accountId = AccountId(tillId),
            sessionId = sessionId,
            userId = UserId(cashierId),
            type = type,
            amount = Money(amountMinor),
            ticketId = referenceId?.let(::TicketId),
            note = note,
            createdAt = Clock.System.now(),
        )
        // The change is recorded before the local insert.
        changeWriter.record(
            Change.RecordTillMovement(
                movementId = entity.id,
                sessionId = sessionId,
                cashierId = cashierId,
                type = type,
                amountMinor = amountMinor,
                referenceId = referenceId,
                note = note,
                createdAt = entity.createdAt,
            ),
            accountId = tillId,
        )
        // The insert runs before the warning check, so the balance read there is taken after this
        // row is stored.
        movementDao.insert(entity)
        // A failing warning check is logged; the movement stays recorded without a warning.
        val warning = try {
            checkBalanceWarning(stationId = stationId, sessionId = sessionId, type = type)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow it.
            throw e
        } catch (e: Exception) {
            logger.w(e) { "Could not compute balance warning for session $sessionId" }
            null
        }
        // Success is returned once record and insert complete; exceptions from those two calls
        // propagate instead.
        SyncOutcome.Success(MovementResult(entity.toModel(), warning))
    }

    /** Only an OUT can drain the float; a non-positive threshold means "no danger line set". */
    private suspend fun checkBalanceWarning(
        stationId: Uuid,
        sessionId: TillSessionId,
        type: TillMovementType,
    ): BalanceWarning? {
        if (type.direction != MovementDirection.OUT) return null
        // Only the first emission is used, a single snapshot of the balance.
        val balance = observeBalance(sessionId).first()
        // A negative balance yields Insufficient before any threshold is read, even when the
        // station row is missing.
        if (balance < Money.ZERO) return BalanceWarning.Insufficient
        val threshold = stationDao.getById(stationId)?.lowBalanceThreshold ?: return null
        // With a threshold of 50, a balance of 50 gives Low and 51 gives null; a threshold of 0
        // always gives null.
        return if (threshold > Money.ZERO && balance <= threshold) BalanceWarning.Low else null
    }
}
