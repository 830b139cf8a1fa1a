/*
 * Maps a ticket of an account at one location. It holds its currency, status, optional serial
 * numbers, parties, vehicle and price list, the device currently working on it, and the times it
 * was created and modified.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/**
 * vendorId and driverId both hold customer ids, and TicketWithDetails loads each into its own
 * CustomerEntity. deletedAt, replacedByTicketId, restoredAt and restoredFromTicketId default to
 * null. The two ticket-id fields point at other rows of this same table. serialNumber and
 * tentativeSerialNumber are separate nullable columns, so either, both or neither may be set.
 */
@Entity(tableName = "ticket")
data class TicketEntity(
    @PrimaryKey val id: TicketId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "location_id") val locationId: LocationId,
    @ColumnInfo(name = "serial_number") val serialNumber: Int?,
    @ColumnInfo(name = "tentative_serial_number") val tentativeSerialNumber: Int?,
    val currency: Currency,
    val status: TicketStatus,
    val description: String?,
    @ColumnInfo(name = "vendor_id") val vendorId: CustomerId?,
    @ColumnInfo(name = "driver_id") val driverId: CustomerId?,
    @ColumnInfo(name = "vehicle_id") val vehicleId: VehicleId?,
    @ColumnInfo(name = "price_list_id") val priceListId: PriceListId?,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "modified_at") val modifiedAt: Instant,
    @ColumnInfo(name = "active_device_id") val activeDeviceId: DeviceId?,
    @ColumnInfo(name = "deleted_at") val deletedAt: Instant? = null,
    @ColumnInfo(name = "replaced_by_ticket_id") val replacedByTicketId: TicketId? = null,
    @ColumnInfo(name = "restored_at") val restoredAt: Instant? = null,
    @ColumnInfo(name = "restored_from_ticket_id") val restoredFromTicketId: TicketId? = null,
)
