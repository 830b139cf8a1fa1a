package com.dortano.core.model

import com.dortano.core.model.price.PriceList
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/** A ticket with its items, parties, vehicle, price list and pictures, as the app shows it. */
data class Ticket(
    val id: TicketId,
    val account: LocationId,
    val serialNumber: Int?,
    val tentativeSerialNumber: Int?,
    val items: List<Item>,
    val currency: Currency,
    val status: TicketStatus,
    val description: String?,
    val customer: LeadKey?,
    val vehicle: Vehicle?,
    val driver: LeadKey?,
    val priceList: PriceList?,
    val picture: Picture?,
    val customerSignature: Picture?,
    val fingerprint: Picture?,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val activeDeviceId: DeviceId?,
)

/** An audit raised on a ticket, and its resolution. */
data class TicketAudit(
    val id: TicketAuditId,
    val tenantId: AccountId,
    val auditLocation: TicketId,
    val auditReason: AuditReason,
    val resolution: String?,
    val resolved: Boolean,
    val resolvedBy: UserId?,
    val resolvedAt: Instant?,
    val createdBy: UserId,
    val createdAt: Instant,
)

/** An audit with its ticket's serial numbers and status and the name of the user who raised it. */
data class Ticket2(
    val ticket: TicketAudit,
    val itemCount: Int?,
    val totalActual: Int?,
    val highestInsurance: TicketStatus?,
    val totalDeflected: String?,
)
