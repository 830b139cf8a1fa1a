package com.dortano.offline.data.vehicle

import com.dortano.core.model.Vehicle
import com.dortano.offline.database.cache.model.VehicleEntity

/** Stand-in for the vehicle mapper's toVehicle (people domain), as tickets show their vehicle. */
internal fun VehicleEntity.toVehicle() = Vehicle(id = id, customerId = customerId, plateNumber = plateNumber)
