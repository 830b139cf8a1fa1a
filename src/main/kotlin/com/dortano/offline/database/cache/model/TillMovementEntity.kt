/*
 * Maps one cash movement in a till session. Each movement records its type, amount, the user who
 * made it, an optional ticket, an optional note and when it was created.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import kotlin.time.Instant

/**
 * ticketId is nullable, so a movement may stand alone or be tied to a ticket. type and amount are
 * separate columns, so the direction of a movement is carried by type and not by the sign of
 * amount.
 */
@Entity(tableName = "till_movement")
data class TillMovementEntity(
    @PrimaryKey val id: TillMovementId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "session_id") val sessionId: TillSessionId,
    @ColumnInfo(name = "user_id") val userId: UserId,
    val type: TillMovementType,
    val amount: Money,
    @ColumnInfo(name = "ticket_id") val ticketId: TicketId?,
    val note: String?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
)
