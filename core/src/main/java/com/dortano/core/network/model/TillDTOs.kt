package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A row of the server's `till_station` table. */
@Serializable
data class TillStationDTO(
    val id: TillStationId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("location_id") val locationId: LocationId? = null,
    val name: String,
    @SerialName("ownership_mode") val ownershipMode: OwnershipMode,
    @SerialName("opens_drawer") val opensDrawer: Boolean,
    @SerialName("low_balance_threshold") val lowBalanceThreshold: Money? = null,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    val shared: Boolean = false,
)

/** A row of the server's `device_station_binding` table; a set [deletedAt] ends the binding. */
@Serializable
data class DeviceStationBindingDTO(
    val id: DeviceStationBindingId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("device_id") val deviceId: DeviceId,
    @SerialName("station_id") val stationId: TillStationId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
)

/** A row of the server's `till_session` table. */
@Serializable
data class TillSessionDTO(
    val id: TillSessionId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("station_id") val stationId: TillStationId,
    @SerialName("user_id") val userId: UserId? = null,
    @SerialName("opened_by") val openedBy: UserId,
    @SerialName("closed_by") val closedBy: UserId? = null,
    @SerialName("opening_float") val openingFloat: Money,
    @SerialName("closing_actual") val closingActual: Money? = null,
    @SerialName("closing_expected") val closingExpected: Money? = null,
    val variance: Money? = null,
    @SerialName("opened_at") val openedAt: Instant,
    @SerialName("closed_at") val closedAt: Instant? = null,
    val note: String? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** A row of the server's `till_movement` table. */
@Serializable
data class TillMovementDTO(
    val id: TillMovementId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("session_id") val sessionId: TillSessionId,
    @SerialName("user_id") val userId: UserId,
    val type: TillMovementType,
    val amount: Money,
    @SerialName("ticket_id") val ticketId: TicketId? = null,
    val note: String? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** A row of the server's `till_count` table: the cash counted at opening or closing, by denomination. */
@Serializable
data class TillCountDTO(
    val id: TillCountId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("session_id") val sessionId: TillSessionId,
    val kind: TillCountKind,
    val denominations: JsonElement,
    val total: Money,
    @SerialName("counted_by") val countedBy: UserId,
    @SerialName("counted_at") val countedAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
