/*
 * Adapts the vehicle DAO to the VehicleDataSource interface, mapping cache entities to domain
 * vehicles on reads. Each write updates the DAO and then records a matching change with the user
 * id, inside NonCancellable so that caller cancellation cannot interrupt between the two steps.
 */
package com.dortano.offline.data.vehicle

import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.VehicleDataSource
import com.dortano.core.model.Change
import com.dortano.core.model.CustomerId
import com.dortano.core.model.Vehicle
import com.dortano.core.model.VehicleSave
import com.dortano.offline.database.cache.dao.VehicleDao2
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Inject
class VehicleRepository(
    private val dao: VehicleDao2,
    private val changeLog: ChangeRecorder,
) : VehicleDataSource {

    /**
     * Each list the DAO emits is mapped element by element, so an empty list maps to an empty
     * list.
     */
    override fun observeByCustomers(customerIds: List<CustomerId>): Flow<List<Vehicle>> =
        dao.observeByCustomers(customerIds).map { list -> list.map { it.toVehicle() } }

    /**
     * Returns null when no entity matches the id.
     */
    override suspend fun getVehicle(uuid: Uuid): Vehicle? =
        dao.getById(uuid)?.toVehicle()

    // The cache write and the change record run to completion even if the caller is cancelled.
    override suspend fun replaceCustomerOnVehicles(
        oldCustomerId: Uuid,
        newCustomerId: Uuid,
        userId: Uuid,
    ) = withContext(NonCancellable) {
        dao.replaceCustomer(oldCustomerId, newCustomerId)
        changeLog.record(
            Change.ReplaceCustomerOnVehicles(
                oldId = oldCustomerId,
                newId = newCustomerId,
            ),
            userId,
        )
    }

    override suspend fun saveVehicle(vehicle: VehicleSave, userId: Uuid) =
        withContext(NonCancellable) {
            // If the insert throws, the change is never recorded.
            dao.insert(vehicle.toEntity())
            changeLog.record(Change.SaveVehicle(vehicle), userId)
        }
}
