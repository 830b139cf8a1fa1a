/*
 * Maps a till session opened at a station. It records who opened it, an opening float and the time
 * it opened. Optional closing figures, a closer, a close time and a note complete it.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant

/**
 * closedBy, closingActual, closingExpected, variance and closedAt are all nullable, so an open
 * session can be stored with every one of them null. userId is nullable while openedBy is not.
 */
@Entity(tableName = "till_session")
data class TillSessionEntity(
    @PrimaryKey val id: TillSessionId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "station_id") val stationId: TillStationId,
    @ColumnInfo(name = "user_id") val userId: UserId?,
    @ColumnInfo(name = "opened_by") val openedBy: UserId,
    @ColumnInfo(name = "closed_by") val closedBy: UserId?,
    @ColumnInfo(name = "opening_float") val openingFloat: Money,
    @ColumnInfo(name = "closing_actual") val closingActual: Money?,
    @ColumnInfo(name = "closing_expected") val closingExpected: Money?,
    val variance: Money?,
    @ColumnInfo(name = "opened_at") val openedAt: Instant,
    @ColumnInfo(name = "closed_at") val closedAt: Instant?,
    val note: String?,
)
