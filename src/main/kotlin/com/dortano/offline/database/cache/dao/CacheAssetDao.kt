/*
 * Declares the storage of the binding between a device and a till station within an account:
 * inserts of one or many bindings, and a lookup by account and device, either once or as a Flow.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import kotlinx.coroutines.flow.Flow

/**
 * DAO for the binding of this device to a till station.
 */
public interface CacheAssetDao {
    public suspend fun insert(entity: DeviceStationBindingEntity)

    public suspend fun insertAll(entities: List<DeviceStationBindingEntity>)

    public fun observeByAccountAndDevice(accountId: AccountId, deviceId: DeviceId): Flow<DeviceStationBindingEntity?>

    public suspend fun getByAccountAndDevice(accountId: AccountId, deviceId: DeviceId): DeviceStationBindingEntity?
}
