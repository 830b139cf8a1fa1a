/*
 * Mirrors till sessions between a remote till API and local DAO caches. Reads are flows mapped
 * from the session cache. Open, update and close first call the remote API, and they write the
 * returned session into the cache only on success, so the cache holds only server-accepted
 * sessions. Each write runs under NonCancellable, so a started remote call and its cache write
 * finish even if the caller is cancelled. Closing derives its expected balance from the session's
 * cached movements.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.value.Money
import com.dortano.core.data.repository.TillRepository
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.UserId
import com.dortano.core.model.till.CashCount
import com.dortano.core.model.till.MovementDirection
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.network.api.TillCountApi
import com.dortano.offline.database.cache.dao.TillCountDao
import com.dortano.offline.database.cache.dao.TillMovementDao
import com.dortano.offline.database.cache.dao.TillSessionDao
import com.dortano.offline.database.cache.dao.TillStationDao
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Inject
class OfflineTillRepository(
    private val sessionDao: TillSessionDao,
    private val movementDao: TillMovementDao,
    private val tillCountDao: TillCountDao,
    private val stationDao: TillStationDao,
    private val remoteApi: TillCountApi
) : TillRepository {

    /**
     * Emits the station's open session from the cache, or null when there is none; every new cache
     * emission is mapped to the model again.
     */
    override fun observeByStation(stationId: Uuid): Flow<TillSession?> =
        sessionDao.observeOpenByStation(TillStationId(stationId)).map {
            it?.toModel()
        }

    override fun observeById(sessionId: Uuid): Flow<TillSession?> =
        sessionDao.observeById(TillSessionId(sessionId)).map() {
            it?.toModel()
        }

    /**
     * Null userId or date bounds are passed straight to the DAO query, and that query decides how
     * a null filters.
     */
    override fun observeHistory(
        stationId: Uuid,
        userId: Uuid?,
        fromDate: Instant?,
        toDate: Instant?
    ): Flow<List<TillSession>> =
        sessionDao.observeHistory(stationId, userId, fromDate, toDate).map { list ->
            list.map { it.toModel() }
        }

    override suspend fun openSession(
        userId: Uuid,
        stationId: Uuid,
        openedBy: Uuid,
        countedCashByDenom: Map<String, Int>
    ): SyncOutcome<TillSession> = withContext(NonCancellable) {
        // A fresh id is generated locally and sent to the server, so the client chooses the
        // session's identity.
        val sessionId = TillSessionId()
        val openingBalance = CashCount.totalOf(countedCashByDenom)
        val station = stationDao.getById(stationId)
        // Only a SINGLE_USER station gets an owner; a station missing from the cache, or any other
        // mode, yields a null owner.
        val sessionOwnerId =
            if (station?.ownershipMode == OwnershipMode.SINGLE_USER) openedBy else null

        val result = remoteApi.openSession(
            sessionId = sessionId,
            stationId = stationId,
            sessionOwnerId = sessionOwnerId,
            openedBy = openedBy,
            openingCashByDenom = countedCashByDenom.toJsonObject(),
            openingBalance = openingBalance
        )

        // Failure and Empty outcomes leave the cache untouched and pass through result.map
        // unchanged.
        if (result is SyncOutcome.Success) {
            sessionDao.insert(result.value.toEntity())
        }
        result.map { it.toEntity().toModel() }
    }

    override suspend fun updateSession(
        stationId: Uuid,
        sessionId: Uuid,
        byUserId: Uuid,
        countedCashByDenom: Map<String, Int>,
        note: String?
    ): SyncOutcome<TillSession> = withContext(NonCancellable) {
        val totalCounted = CashCount.totalOf(countedCashByDenom)
        val result = remoteApi.updateSession(
            sessionId = sessionId,
            cashByDenom = countedCashByDenom.toJsonObject(),
            updatedBy = byUserId,
            note = note,
            total = totalCounted
        )

        when (result) {
            is SyncOutcome.Success -> {
                // Requires the session to be cached already; after a successful remote update, an
                // uncached session throws here instead of returning a Failure.
                val existing = sessionDao.getById(TillSessionId(sessionId))
                    ?: error("Session not found in cache")
                // The returned model takes account and station from the cached row, uses the
                // counted total as its balance and the current time as its timestamp, and sets the
                // remaining fields to null.
                val updated = TillSession(
                    result.value.id,
                    existing.accountId,
                    existing.stationId,
                    null,
                    UserId(byUserId),
                    null,
                    totalCounted,
                    null,
                    null,
                    null,
                    Clock.System.now(),
                    null,
                    null
                )
                // Like open and close, this path writes the updated session back to the cache.
                sessionDao.insert(result.value.toEntity())
                SyncOutcome.Success(updated)
            }

            is SyncOutcome.Failure -> result
            is SyncOutcome.Empty -> SyncOutcome.Empty
        }
    }

    override suspend fun closeSession(
        stationId: Uuid,
        sessionId: Uuid,
        byUserId: Uuid,
        countedCloseCashByDenom: Map<String, Int>,
        note: String?
    ): SyncOutcome<TillSession> = withContext(NonCancellable) {
        // For example, a counted close of 120 with movements IN 100 and OUT 30 gives an expected
        // 70 and a discrepancy of +50; a shortfall gives a negative discrepancy.
        val closingBalance = CashCount.totalOf(countedCloseCashByDenom)
        val expectedBalance = calculateBalance(sessionId)
        val discrepancy = closingBalance - expectedBalance

        val result = remoteApi.closeSession(
            sessionId = sessionId,
            closedBy = byUserId,
            closeCashByDenom = countedCloseCashByDenom.toJsonObject(),
            closingBalance = closingBalance,
            expectedBalance = expectedBalance,
            discrepancy = discrepancy,
            note = note
        )

        if (result is SyncOutcome.Success) {
            sessionDao.insert(result.value.toEntity())
        }
        result.map { it.toEntity().toModel() }
    }

    /**
     * Takes a single snapshot of the movement flow via first() and folds from zero, adding IN
     * amounts and subtracting every other direction; with no movements the result is Money.ZERO.
     */
    private suspend fun calculateBalance(sessionId: Uuid): Money =
        movementDao.observeBySession(sessionId).first()
            .fold(Money.ZERO) { acc, m ->
                if (m.toModel().direction == MovementDirection.IN)
                    acc + m.amount
                else
                    acc - m.amount
            }
}
