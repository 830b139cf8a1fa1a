/*
 * Converts vehicles between the save model, the network DTO, the cache entity and the domain
 * model. Each converter copies fields one to one by name.
 */
package com.dortano.offline.data.vehicle

import com.dortano.core.model.Vehicle
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.network.model.VehicleDTO
import com.dortano.offline.database.cache.model.VehicleEntity

/**
 * The id is passed through unchanged, and the account id is kept so the cached row stays tied to
 * its account.
 */
internal fun VehicleSave.toEntity() = VehicleEntity(
    id          = id,
    accountId   = accountId,
    customerId  = customerId,
    plateNumber = plateNumber,
    plateState  = plateState,
    make        = make,
    model       = model,
    color       = color,
    year        = year,
    vin         = vin,
    description = description,
)

/**
 * The raw id is wrapped in VehicleId. The deletedAt field is not copied, so callers must split out
 * deleted rows before mapping.
 */
internal fun VehicleDTO.toEntity() = VehicleEntity(
    id          = VehicleId(id),
    accountId   = accountId,
    customerId  = customerId,
    plateNumber = plateNumber,
    plateState  = plateState,
    make        = make,
    model       = model,
    color       = color,
    year        = year,
    vin         = vin,
    description = description,
)

/**
 * The account id is dropped here, so the domain Vehicle carries no account link.
 */
internal fun VehicleEntity.toVehicle() = Vehicle(
    id          = id,
    customerId  = customerId,
    plateNumber = plateNumber,
    plateState  = plateState,
    make        = make,
    model       = model,
    color       = color,
    year        = year,
    vin         = vin,
    description = description,
)
