@file:JvmName("TicketMapper")

package com.dortano.offline.data.audit

import com.dortano.core.model.Ticket
import com.dortano.core.network.model.TicketDTO
import com.dortano.offline.data.customer.CustomerMapper
import com.dortano.offline.data.flow.ItemMapper
import com.dortano.offline.data.picture.PictureMapper
import com.dortano.offline.data.pricelist.PriceListMapper
import com.dortano.offline.data.vehicle.toVehicle
import com.dortano.offline.database.cache.model.CacheTicket
import com.dortano.offline.database.cache.model.TicketEntity
import io.fluidsonic.currency.b

/**
 * Builds the domain ticket from a cached row and its related rows. Items are sorted by their item
 * value, so the order is stable whatever order the cache returns. Each picture slot takes the
 * first picture of its type, and stays null if there is none. Customer, vehicle, driver and price
 * list are null whenever the cache has no row for them.
 */
fun toTicket(cacheTicket: CacheTicket): Ticket {
    val entity = cacheTicket.ticket
    // The domain account is filled from the entity's locationId, not from an account field.
    return Ticket(
        id = entity.id,
        account = entity.locationId,
        serialNumber = entity.serialNumber,
        tentativeSerialNumber = entity.tentativeSerialNumber,
        items = cacheTicket.tickets.map { ItemMapper.toDomainItem(it) }.sortedBy { it.item },
        currency = entity.currency,
        status = entity.status,
        description = entity.description,
        customer = cacheTicket.customer?.let { CustomerMapper.toCustomer(it) },
        vehicle = cacheTicket.vehicle?.toVehicle(),
        driver = cacheTicket.driver?.let { CustomerMapper.toCustomer(it) },
        priceList = cacheTicket.priceList?.let { PriceListMapper.toPriceList(it) },
        picture = cacheTicket.pictures.find { it.type == "1" }
            ?.let { PictureMapper.toModel(it) },
        customerSignature = cacheTicket.pictures
            .find { it.type == "customer_signature" }
            ?.let { PictureMapper.toModel(it) },
        fingerprint = cacheTicket.pictures.find { it.type == "fingerprint" }
            ?.let { PictureMapper.toModel(it) },
        createdAt = entity.createdAt,
        modifiedAt = entity.modifiedAt,
        activeDeviceId = cacheTicket.ticket.activeDeviceId,
    )
}

/**
 * Maps the network ticket to its cache row one field to one field, except currency, which is
 * passed through b.a.
 */
fun toEntity(dto: TicketDTO): TicketEntity =
    TicketEntity(
        id = dto.id,
        accountId = dto.accountId,
        locationId = dto.locationId,
        serialNumber = dto.serialNumber,
        tentativeSerialNumber = dto.tentativeSerialNumber,
        currency = b.a(dto.currency),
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
