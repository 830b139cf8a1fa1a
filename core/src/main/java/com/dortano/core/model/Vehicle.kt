package com.dortano.core.model

/** A customer's vehicle. */
data class Vehicle(
    val id: VehicleId,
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
