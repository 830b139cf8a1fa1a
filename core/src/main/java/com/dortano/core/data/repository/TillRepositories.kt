package com.dortano.core.data.repository

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.StationBinding
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Till sessions: open, recount and close them on the server, observe them in the cache. */
interface TillRepository {
    /** The station's open session, or null. */
    fun observeByStation(stationId: Uuid): Flow<TillSession?>

    /**
     * Looks the session up by its own id, where observeByStation gives the station's open session.
     */
    fun observeById(sessionId: Uuid): Flow<TillSession?>

    /** The station's sessions, newest first, of one user when given, opened within the bounds given. */
    fun observeHistory(stationId: Uuid, userId: Uuid?, fromDate: Instant?, toDate: Instant?): Flow<List<TillSession>>

    /**
     * countedCashByDenom maps each denomination to how many of it were counted, not to an amount.
     */
    suspend fun openSession(userId: Uuid, stationId: Uuid, openedBy: Uuid, countedCashByDenom: Map<String, Int>): SyncOutcome<TillSession>

    /**
     * A recount during the session: new counts by byUserId and an optional note, with the session
     * returned as it now stands.
     */
    suspend fun updateSession(
        stationId: Uuid,
        sessionId: Uuid,
        byUserId: Uuid,
        countedCashByDenom: Map<String, Int>,
        note: String?,
    ): SyncOutcome<TillSession>

    /**
     * The closing count is separate from the opening count given to openSession; the closed
     * session comes back in the outcome.
     */
    suspend fun closeSession(
        stationId: Uuid,
        sessionId: Uuid,
        byUserId: Uuid,
        countedCloseCashByDenom: Map<String, Int>,
        note: String?,
    ): SyncOutcome<TillSession>
}

/** Till stations: created and edited on the server first, observed in the cache. */
interface TillStationRepository {
    /**
     * Every station of the account, kept up to date from the cache.
     */
    fun observeStations(accountId: Uuid): Flow<List<TillStation>>

    fun observeStation(stationId: Uuid): Flow<TillStation?>

    /**
     * Scoped by account as well as by station, unlike observeStation.
     */
    fun observeStationOf(accountId: Uuid, stationId: Uuid): Flow<TillStation?>

    /**
     * limit is a Long; the station exists on the server before it shows in the cache.
     */
    suspend fun createStation(
        ownerId: Uuid,
        deviceId: Uuid,
        accountId: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
    ): SyncOutcome<TillStation>

    /**
     * shared is set only on update; createStation takes no such argument.
     */
    suspend fun updateStation(
        accountId: Uuid,
        stationId: Uuid,
        name: String,
        ownership: OwnershipMode,
        enabled: Boolean,
        limit: Long,
        shared: Boolean,
    ): SyncOutcome<Unit>
}

/** This device's binding to a till station. */
interface BindingRepository {
    /**
     * Keyed by account and device, since a device holds a single binding.
     */
    fun observeBinding(accountId: Uuid, deviceId: Uuid): Flow<StationBinding?>

    /** Binds the device to the station (ending a binding it had) and gives the binding. */
    suspend fun getBinding(accountId: Uuid, deviceId: Uuid, stationId: Uuid): SyncOutcome<StationBinding>

    /**
     * Needs no station id, because a device has only one binding to end.
     */
    suspend fun deleteBinding(accountId: Uuid, deviceId: Uuid): SyncOutcome<Unit>
}
