package com.dortano.core.data

import com.dortano.core.model.CustomerId
import com.dortano.core.model.Vehicle
import com.dortano.core.model.VehicleSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Customers' vehicles, kept in the cache; edits are queued for the server. */
interface VehicleDataSource {
    /**
     * The vehicles of all the given customers, in one list.
     */
    fun observeByCustomers(customerIds: List<CustomerId>): Flow<List<Vehicle>>

    suspend fun getVehicle(uuid: Uuid): Vehicle?

    suspend fun replaceCustomerOnVehicles(oldCustomerId: Uuid, newCustomerId: Uuid, userId: Uuid)

    /**
     * Both edits take a userId, where the other stores take an account id.
     */
    suspend fun saveVehicle(vehicle: VehicleSave, userId: Uuid)
}
