package com.dortano.core.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** A shipment (bill of lading) with its packages, carrier and buyer. */
data class Shipment(
    val id: ShipmentId,
    val createdAt: Instant,
    val packages: List<ChangeLine>,
    val shippingDate: LocalDate?,
    val dueDate: LocalDate?,
    val carrier: Carrier?,
    val buyer: Buyer?,
    val status: ShipmentStatus,
    val sealNumber: String?,
)
