/*
 * Maps a vehicle of an account. It has an optional owning customer and optional plate, make,
 * model, color, year, VIN and description.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId

/**
 * Every descriptive field is nullable, so a row can hold only its id and account.
 * TicketWithDetails loads it through a ticket's vehicle_id.
 */
@Entity(tableName = "vehicle")
data class VehicleEntity(
    @PrimaryKey val id: VehicleId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "customer_id") val customerId: CustomerId?,
    @ColumnInfo(name = "plate_number") val plateNumber: String?,
    @ColumnInfo(name = "plate_state") val plateState: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
)
