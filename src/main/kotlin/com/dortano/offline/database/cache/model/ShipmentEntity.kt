/*
 * Maps a shipment of an account with a status, optional shipping and due dates, an optional
 * carrier and buyer, and an optional seal number.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * carrierId and buyerId are nullable, so ShipmentWithRelations may load a null carrier or buyer;
 * packages refer back to a shipment through their shipment_id.
 */
@Entity(tableName = "shipment")
data class ShipmentEntity(
    @PrimaryKey val id: ShipmentId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "shipping_date") val shippingDate: LocalDate?,
    @ColumnInfo(name = "due_date") val dueDate: LocalDate?,
    @ColumnInfo(name = "carrier_id") val carrierId: CarrierId?,
    @ColumnInfo(name = "buyer_id") val buyerId: BuyerId?,
    val status: ShipmentStatus,
    @ColumnInfo(name = "seal_number") val sealNumber: String?,
)
