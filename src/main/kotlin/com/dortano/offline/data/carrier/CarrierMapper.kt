/*
 * Converts carrier records between three shapes: network DTOs and save requests become cache
 * entities, and cache entities become domain Carrier values. Each function builds its result field
 * by field, with no lookups or shared state.
 */
package com.dortano.offline.data.carrier

import com.dortano.core.model.Address
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierSave
import com.dortano.core.network.model.CarrierDTO
import com.dortano.offline.database.cache.model.CarrierEntity

/** Maps carriers between the network, the cache and the app. */
object CarrierMapper {

/**
 * Gathers the DTO's six flat address fields into one Address and renames phoneNumber to phone;
 * other fields copy straight across.
 */
fun toEntity(dto: CarrierDTO): CarrierEntity = CarrierEntity(
    id            = dto.id,
    accountId     = dto.accountId,
    name          = dto.name,
    accountNumber = dto.accountNumber,
    taxId         = dto.taxId,
    address       = Address(
        address1 = dto.address1,
        address2 = dto.address2,
        town     = dto.town,
        region   = dto.region,
        postcode = dto.postcode,
        country  = dto.country
    ),
    phone         = dto.phoneNumber,
    email         = dto.email
)

/**
 * Uses the same layout as the DTO overload, so a locally saved carrier is cached in the same shape
 * as a fetched one.
 */
fun toEntity(save: CarrierSave): CarrierEntity = CarrierEntity(
    id            = save.id,
    accountId     = save.accountId,
    name          = save.name,
    accountNumber = save.accountNumber,
    taxId         = save.taxId,
    address       = Address(
        address1 = save.address1,
        address2 = save.address2,
        town     = save.town,
        region   = save.region,
        postcode = save.postcode,
        country  = save.country
    ),
    phone         = save.phoneNumber,
    email         = save.email
)

/**
 * Reuses the stored Address as is; email is not passed to Carrier.
 */
fun toDomain(entity: CarrierEntity): Carrier = Carrier(
    id            = entity.id,
    accountId     = entity.accountId,
    name          = entity.name,
    accountNumber = entity.accountNumber,
    taxId         = entity.taxId,
    address       = entity.address,
    phone         = entity.phone
)
}
