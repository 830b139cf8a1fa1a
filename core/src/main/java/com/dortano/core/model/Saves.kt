package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** A customer as the app saves it. */
@Serializable
data class CustomerSave(
    val id: CustomerId,
    val accountId: AccountId,
    val familyName: String?,
    val givenNames: String?,
    val dateOfBirth: LocalDate?,
    val licenseNumber: String?,
    val licenseExpDate: LocalDate?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    val priceListId: PriceListId?,
    val createdAt: Instant,
)

/** A buyer of shipments as the app saves it. */
@Serializable
data class BuyerSave(
    val id: BuyerId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
)

/** A carrier of shipments as the app saves it. */
@Serializable
data class CarrierSave(
    val id: CarrierId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
)

/** A shipment (bill of lading) as the app saves it. */
@Serializable
data class ShipmentSave(
    val id: ShipmentId,
    val accountId: AccountId,
    val createdAt: Instant,
    val shippingDate: LocalDate?,
    val dueDate: LocalDate?,
    val carrierId: CarrierId?,
    val buyerId: BuyerId?,
    val status: ShipmentStatus,
    val sealNumber: String?,
)

/** A vehicle as the app saves it. */
@Serializable
data class VehicleSave(
    val id: VehicleId,
    val accountId: AccountId,
    val customerId: CustomerId?,
    val plateNumber: String?,
    val plateState: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
)

/** A quick word (a ready-made text for notes) as the app saves it. */
@Serializable
data class QuickWordSave(
    val id: QuickWordId,
    val accountId: AccountId,
    val locationId: LocationId,
    val rank: String,
    val value: String,
    val textColor: String?,
    val backgroundColor: String?,
)
