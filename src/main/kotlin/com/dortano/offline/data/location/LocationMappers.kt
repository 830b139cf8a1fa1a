/*
 * Converts network DTOs and local save requests into cached LocationEntity rows, and cached rows
 * into the Location domain model. Both builders produce the same shape, gathering the flat address
 * fields into one Address. The read direction drops parentId.
 */
package com.dortano.offline.data.location

import com.dortano.core.model.Address
import com.dortano.core.model.LocationId
import com.dortano.core.model.LocationSave
import com.dortano.core.model.Location
import com.dortano.core.network.model.LocationDTO
import com.dortano.offline.database.cache.model.LocationEntity

/**
 * Throws IllegalStateException when the DTO has deletedAt set, so callers must filter out deleted
 * records before mapping.
 */
fun fromDto(dto: LocationDTO): LocationEntity {
    // Deleted locations must not be cached
    check(dto.deletedAt == null)
    return LocationEntity(
        id = LocationId(dto.id),
        parentId = dto.accountId,
        name = dto.name,
        address = Address(
            address1 = dto.address1,
            address2 = dto.address2,
            town = dto.town,
            region = dto.region,
            postcode = dto.postcode,
            country = dto.country,
        ),
        phoneNumber = dto.phoneNumber,
        email = dto.email,
        defaultPriceListId = dto.defaultPriceListId,
    )
}

/**
 * The save's id is used as is, while the DTO path wraps a raw id in LocationId.
 */
fun fromSave(save: LocationSave) = LocationEntity(
    id = save.id,
    parentId = save.accountId,
    name = save.name,
    address = Address(
        address1 = save.address1,
        address2 = save.address2,
        town = save.town,
        region = save.region,
        postcode = save.postcode,
        country = save.country,
    ),
    phoneNumber = save.phoneNumber,
    email = save.email,
    defaultPriceListId = save.defaultPriceListId,
)

fun LocationEntity.toLocation() = Location(
    id = id,
    name = name,
    address = address,
    phoneNumber = phoneNumber,
    email = email,
    defaultPriceListId = defaultPriceListId,
)
