/*
 * Converts till data between three layers: network DTOs become cache entities through toEntity,
 * and cache entities become domain models through toModel. Each mapper copies fields one to one by
 * name with no computation, so values such as variance or closingExpected pass through unchanged.
 * Two places differ: the station's shared flag is stored in the entity but not carried into the
 * model, and till count denominations are stored as a string.
 */
package com.dortano.offline.data.till

import com.dortano.core.model.till.StationBinding
import com.dortano.core.model.till.TillMovement
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import com.dortano.core.network.model.DeviceStationBindingDTO
import com.dortano.core.network.model.TillCountDTO
import com.dortano.core.network.model.TillMovementDTO
import com.dortano.core.network.model.TillSessionDTO
import com.dortano.core.network.model.TillStationDTO
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import com.dortano.offline.database.cache.model.TillCountEntity
import com.dortano.offline.database.cache.model.TillMovementEntity
import com.dortano.offline.database.cache.model.TillSessionEntity
import com.dortano.offline.database.cache.model.TillStationEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val json = Json {
    ignoreUnknownKeys = true
}

/**
 * Keeps shared in the cache row, although the matching toModel below does not pass it on.
 */
fun TillStationDTO.toEntity() = TillStationEntity(
    id              = id,
    accountId       = accountId,
    locationId      = locationId,
    name            = name,
    ownershipMode   = ownershipMode,
    opensDrawer     = opensDrawer,
    lowBalanceThreshold = lowBalanceThreshold,
    isActive        = isActive,
    createdAt       = createdAt,
    modifiedAt      = modifiedAt,
    deletedAt       = deletedAt,
    shared          = shared,
)

/**
 * Builds the domain station from the cached row; shared is not among the arguments passed here, so
 * it is not copied into the model.
 */
fun TillStationEntity.toModel() = TillStation(
    id              = id,
    accountId       = accountId,
    locationId      = locationId,
    name            = name,
    ownershipMode   = ownershipMode,
    opensDrawer     = opensDrawer,
    lowBalanceThreshold = lowBalanceThreshold,
    isActive        = isActive,
    createdAt       = createdAt,
    modifiedAt      = modifiedAt,
    deletedAt       = deletedAt,
)

fun DeviceStationBindingDTO.toEntity() = DeviceStationBindingEntity(
    id         = id,
    accountId  = accountId,
    deviceId   = deviceId,
    stationId  = stationId,
    createdAt  = createdAt,
    modifiedAt = modifiedAt,
    deletedAt  = deletedAt,
)

fun DeviceStationBindingEntity.toModel() = StationBinding(
    id         = id,
    accountId  = accountId,
    deviceId   = deviceId,
    stationId  = stationId,
    createdAt  = createdAt,
    modifiedAt = modifiedAt,
    deletedAt  = deletedAt,
)

/**
 * The session's amounts and timestamps are copied as sent: closingActual, closingExpected and
 * variance come straight from the DTO and are never recomputed here.
 */
fun TillSessionDTO.toEntity() = TillSessionEntity(
    id              = id,
    accountId       = accountId,
    stationId       = stationId,
    userId          = userId,
    openedBy        = openedBy,
    closedBy        = closedBy,
    openingFloat    = openingFloat,
    closingActual   = closingActual,
    closingExpected = closingExpected,
    variance        = variance,
    openedAt        = openedAt,
    closedAt        = closedAt,
    note            = note,
)

fun TillSessionEntity.toModel() = TillSession(
    id              = id,
    accountId       = accountId,
    stationId       = stationId,
    userId          = userId,
    openedBy        = openedBy,
    closedBy        = closedBy,
    openingFloat    = openingFloat,
    closingActual   = closingActual,
    closingExpected = closingExpected,
    variance        = variance,
    openedAt        = openedAt,
    closedAt        = closedAt,
    note            = note,
)

fun TillMovementDTO.toEntity() = TillMovementEntity(
    id        = id,
    accountId = accountId,
    sessionId = sessionId,
    userId    = userId,
    type      = type,
    amount    = amount,
    ticketId  = ticketId,
    note      = note,
    createdAt = createdAt,
)

fun TillMovementEntity.toModel() = TillMovement(
    id        = id,
    accountId = accountId,
    sessionId = sessionId,
    userId    = userId,
    type      = type,
    amount    = amount,
    ticketId  = ticketId,
    note      = note,
    createdAt = createdAt,
)

/**
 * The denominations value is flattened with toString(), so the entity holds it as a string; every
 * other field is copied unchanged.
 */
fun TillCountDTO.toEntity() = TillCountEntity(
    id              = id,
    accountId       = accountId,
    sessionId       = sessionId,
    kind            = kind,
    denominations   = denominations.toString(),
    total           = total,
    countedBy       = countedBy,
    countedAt       = countedAt,
)

/**
 * Turns a count map into a JSON object with one numeric primitive per entry; for example {"50": 3,
 * "20": 0} gives {"50":3,"20":0}, and an empty map gives {}.
 */
fun Map<String, Int>.toJsonObject(): JsonObject {
    // mutableMapOf keeps insertion order, so the keys appear in the JSON in the receiver map's
    // iteration order.
    val map = mutableMapOf<String, JsonElement>()
    forEach { (k, v) -> map[k] = JsonPrimitive(v) }
    return JsonObject(map)
}
