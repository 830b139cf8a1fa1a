/*
 * Converts buyer data between three shapes: a network DTO or a local save becomes a cache entity,
 * and a cache entity becomes the Buyer model. Both inbound paths fill the entity the same way,
 * grouping the flat address fields into one Address.
 */
package com.dortano.offline.data.buyer

import com.dortano.core.model.Address
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerSave
import com.dortano.core.network.model.BuyerDTO
import com.dortano.offline.database.cache.model.BuyerEntity

object BuyerMapper {

    /**
     * Copies each DTO field one-for-one, with the six columns from address1 to country nested into
     * an Address; nothing is defaulted or checked here.
     */
    fun fromDto(dto: BuyerDTO): BuyerEntity =
        BuyerEntity(
            id = dto.id,
            accountId = dto.accountId,
            name = dto.name,
            accountNumber = dto.accountNumber,
            taxId = dto.taxId,
            address = Address(
                address1 = dto.address1,
                address2 = dto.address2,
                town = dto.town,
                region = dto.region,
                postcode = dto.postcode,
                country = dto.country
            ),
            phoneNumber = dto.phoneNumber,
            email = dto.email
        )

    /**
     * Uses the same field mapping as fromDto, so a locally saved buyer and a fetched row with
     * equal values give equal entities.
     */
    fun fromSave(save: BuyerSave): BuyerEntity =
        BuyerEntity(
            id = save.id,
            accountId = save.accountId,
            name = save.name,
            accountNumber = save.accountNumber,
            taxId = save.taxId,
            address = Address(
                address1 = save.address1,
                address2 = save.address2,
                town = save.town,
                region = save.region,
                postcode = save.postcode,
                country = save.country
            ),
            phoneNumber = save.phoneNumber,
            email = save.email
        )

    /**
     * Passes the entity's Address through whole instead of splitting it back into separate fields.
     */
    fun toModel(entity: BuyerEntity): Buyer =
        Buyer(
            id = entity.id,
            accountId = entity.accountId,
            name = entity.name,
            accountNumber = entity.accountNumber,
            taxId = entity.taxId,
            address = entity.address,
            phoneNumber = entity.phoneNumber
        )
}
