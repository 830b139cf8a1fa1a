/*
 * Declares vehicle storage: single and bulk inserts, a lookup by id, a Flow of vehicles for a set
 * of customers, deletion by ids, and moving one vehicle or all of a customer's vehicles to another
 * customer.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId
import com.dortano.offline.database.cache.model.VehicleEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

interface VehicleDao2 {
    suspend fun insert(vehicle: VehicleEntity)

    suspend fun insertAll(vehicles: List<VehicleEntity>)

    suspend fun getById(id: Uuid): VehicleEntity?

    fun observeByCustomers(customerIds: List<CustomerId>): Flow<List<VehicleEntity>>

    suspend fun deleteByIds(vehicleIds: List<VehicleId>)

    suspend fun reassignCustomer(vehicleId: Uuid, customerId: Uuid?)

    /** Moves every vehicle of [oldCustomerId] to [newCustomerId]. */
    suspend fun replaceCustomer(oldCustomerId: Uuid, newCustomerId: Uuid)
}
