@file:JvmName("TicketMapper")

package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.core.network.model.TicketDTO
import com.dortano.offline.data.customer.CustomerMapper
import com.dortano.offline.data.flow.toDomainItem
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.data.pricelist.toPriceList
import com.dortano.offline.data.vehicle.toVehicle
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import io.fluidsonic.currency.Currency

/**
 * Line items are sorted by createdAt ascending, whatever order the join returned. Vendor and
 * driver use the same customer mapper, each wrapped in a summary with an empty list. For each
 * attachment field, the first attachment with the matching label is used, later duplicates are
 * ignored, and no match leaves the field null. The domain account comes from locationId, not
 * accountId.
 */
fun toDomain(cacheTicket: TicketWithDetails): Ticket {
    val entity = cacheTicket.ticket
    return Ticket(
        id = entity.id,
        account = entity.locationId,
        serialNumber = entity.serialNumber,
        tentativeSerialNumber = entity.tentativeSerialNumber,
        items = cacheTicket.lines.map { toDomainItem(it) }.sortedBy { it.createdAt },
        currency = entity.currency,
        status = entity.status,
        description = entity.description,
        customer = cacheTicket.vendor?.let { CustomerMapper.toCustomer(CachedTicketSummary(it, emptyList())) },
        vehicle = cacheTicket.vehicle?.toVehicle(),
        driver = cacheTicket.driver?.let { CustomerMapper.toCustomer(CachedTicketSummary(it, emptyList())) },
        priceList = cacheTicket.priceList?.toPriceList(),
        picture = cacheTicket.attachments.find { it.label == "1" }
            ?.let { toModel(it) },
        customerSignature = cacheTicket.attachments
            .find { it.label == "customer_signature" }
            ?.let { toModel(it) },
        fingerprint = cacheTicket.attachments.find { it.label == "fingerprint" }
            ?.let { toModel(it) },
        createdAt = entity.createdAt,
        modifiedAt = entity.modifiedAt,
        activeDeviceId = cacheTicket.ticket.activeDeviceId,
    )
}

/**
 * The currency code string is resolved through Currency.forCode. Lines and attachments are not
 * copied into the row, and driver, vehicle, vendor and price list are kept only by their ids.
 */
fun toEntity(dto: TicketDTO): TicketEntity =
    TicketEntity(
        id = dto.id,
        accountId = dto.accountId,
        locationId = dto.locationId,
        serialNumber = dto.serialNumber,
        tentativeSerialNumber = dto.tentativeSerialNumber,
        currency = Currency.forCode(dto.currency),
        status = dto.status,
        description = dto.description,
        driverId = dto.driverId,
        vehicleId = dto.vehicleId,
        vendorId = dto.vendorId,
        priceListId = dto.priceListId,
        createdAt = dto.createdAt,
        modifiedAt = dto.modifiedAt,
        activeDeviceId = dto.activeDeviceId,
    )
