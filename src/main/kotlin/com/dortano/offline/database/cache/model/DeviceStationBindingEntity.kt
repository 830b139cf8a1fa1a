/*
 * Maps a row of device_station_binding, which links one device to one till station within an
 * account, with creation, modification and optional deletion times.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant

/**
 * Only id is the key, so nothing in this table stops two rows from binding the same device to the
 * same station.
 */
@Entity(tableName = "device_station_binding")
data class DeviceStationBindingEntity(
    @PrimaryKey val id: DeviceStationBindingId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "device_id") val deviceId: DeviceId,
    @ColumnInfo(name = "station_id") val stationId: TillStationId,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "modified_at") val modifiedAt: Instant,
    @ColumnInfo(name = "deleted_at") val deletedAt: Instant?,
)
